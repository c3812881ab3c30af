/*
 * Drives sign-in, event choice, profile filling and deep links through Phone against the test
 * server, then checks where the app lands and what it kept. It reads state back through
 * StateManager, through the app's content provider (via rows), through UserContextCache, and from
 * the server via ServerApi calls whose Answer is awaited. Each test begins from launch or from
 * Phone.signedInTo, so none depends on another's screens.
 */
package me.welretor.account;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.ProfileFillerActivity;
import me.welretor.Server;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.User;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Choosing the event, filling the profile and opening deep links (jobs 5, 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * The Robolectric application context, used both for provider queries and for StateManager
     * reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test talks to the server, so it must be up before any Phone launches the app.
        Server.ensureStarted();
    }

    private int rows(Uri uri) {
        // Try-with-resources skips close on a null cursor, and a null cursor counts as zero rows,
        // so an unknown uri gives 0 instead of throwing.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /** Signs in an account that has one event only: the picker takes it at once. */
    private static Phone signedIn(String email, String password) {
        // Email, then password, then Sign in; the chain ends past the event picker so the caller
        // sees whichever screen follows it.
        return new Phone().launch().type("Email address", email).tap("Continue").type("Password", password).tap("Sign in")
                .settleWhile(SignInEventPickerActivity.class);
    }

    @Test
    public void theChosenEventIsLinkedDownloadedAndOpensTheMainScreen() {
        Phone phone = signedIn("chloe@welretor.example", "chloe-pass");

        // The screen text is the failure message, so a wrong landing shows what was displayed.
        assertEquals(phone.screen(), ActivityFeedFragmentActivity.class, phone.activity().getClass());
        assertEquals("103", StateManager.getUserId(context));
        assertTrue(StateManager.isConfigDownloaded(context) && StateManager.isAssetsDownloaded(context));
        // the data dump and the user dump, read back through the app's provider and cache
        UserContextCache cache = UserContextCacheImpl.getInstance();
        // All five readings go into one string so a single failing assert shows every count
        // together; "202" and "201" are the ids placed in the topic and agenda uris.
        String found = rows(ItemTable.buildGetByTopicUri("202")) + " speakers, " + rows(ItemTable.buildDaysInAgendaUri("201"))
                + " agenda start dates, bookmarks " + (cache.isFavorite("1005") && cache.isFavorite("1007")) + ", follows ada " + cache.isFollowing("101")
                + ", poll 701 answer " + cache.getPollAnswerOptionId("701");
        // Expected values are those the server's data holds for chloe.
        assertEquals("3 speakers, 8 agenda start dates, bookmarks true, follows ada true, poll 701 answer 7013", found);
    }

    @Test
    public void aProfileNotSetUpIsFilledBeforeTheMainScreen() throws InterruptedException {
        Phone phone = signedIn("eve@welretor.example", "eve-pass");
        // eve's profile is not set up, so the filler screen comes before the main screen.
        assertEquals(ProfileFillerActivity.class, phone.activity().getClass());

        // Fields are found by their hint text as shown, ellipsis included.
        phone.type("Last name", "Example").type("Company Optional…", "Welretor Labs").tap("Continue");

        assertEquals(phone.screen(), ActivityFeedFragmentActivity.class, phone.activity().getClass());
        Answer<User> eve = new Answer<>();
        ServerApi.getUserById("105", eve);
        // await blocks until the server answers; value() is read again below without a second
        // await because the answer is already held.
        assertEquals("Example", eve.await().value().getLastName());
        assertEquals("Welretor Labs", eve.value().getCompany());
        assertTrue(eve.value().isProfileSetup());
    }

    @Test
    public void aGuestGivingAnEmailAlreadyTakenIsTold() {
        // Back from the email screen reaches the account choice, where the guest option is tapped.
        Phone phone = new Phone().launch().back().tap("Continue as a guest").settleWhile(SignInEventPickerActivity.class);
        assertEquals(ProfileFillerActivity.class, phone.activity().getClass());

        phone.type("First name", "Gus").type("Last name", "Guest").type("Email address", "ada@welretor.example").tap("Continue");

        // showedToast matches the exact text of any toast shown during the test.
        assertTrue(ShadowToast.showedToast("This email address is registered to another account"));
        assertEquals(ProfileFillerActivity.class, phone.activity().getClass());
    }

    @Test
    public void aDeepLinkOpensItsScreenInTheCurrentEventAndThePickerForAnother() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");

        // Event 42 is the one signed into, so the item screen opens directly; event 43 below is
        // another, so the picker appears instead.
        phone.open("dd-me.welretor://42/item/1001");
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Opening Keynote"));

        phone.open("dd-me.welretor://43/item/2001");
        assertEquals(SignInEventPickerActivity.class, phone.activity().getClass());
        // backing out of the picker leaves the link and goes back to the screen before it
        assertEquals(ItemDetailsFragmentActivity.class, phone.back().activity().getClass());
    }

    @Test
    public void aDeepLinkWhileSignedOutGoesToTheSignIn() {
        // The link is opened from the privacy policy screen, so landing on the email screen shows
        // the link itself sent the person there.
        Phone phone = new Phone().launch().tap("Privacy policy");

        phone.open("dd-me.welretor://42/item/1001");

        assertEquals(SigninEnterEmailActivity.class, phone.activity().getClass());
        // No item rows means the link loaded no event data while signed out.
        assertEquals(0, rows(ItemTable.CONTENT_URI));
    }
}
