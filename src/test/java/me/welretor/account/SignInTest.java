package me.welretor.account;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.lang.reflect.Method;
import java.util.List;

import me.welretor.Answer;
import me.welretor.EventConfigManager;
import me.welretor.Phone;
import me.welretor.ProfileFillerActivity;
import me.welretor.Server;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.model.Admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Signing in: with email and password, as a guest, with a Branch link token (jobs 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Server.ensureStarted();
    }

    /** The global user kept on the phone is signed in on the server: its token lists its events. */
    private List<Admin> eventsOfTheSignedInAccount() throws InterruptedException {
        // await blocks until the server's answer arrives, which is why InterruptedException is
        // thrown.
        Answer<List<Admin>> events = new Answer<>();
        ServerApi.listApplicationsV2(events);
        return events.await().value();
    }

    @Test
    public void theRightPasswordSignsInAndShowsTheEvents() throws InterruptedException {
        Phone phone = new Phone().launch().type("Email address", "ada@welretor.example").tap("Continue")
                .type("Password", "ada-pass").tap("Sign in");

        assertEquals(SignInEventPickerActivity.class, phone.activity().getClass());
        String screen = phone.screen();
        // The whole screen is the failure message, so a miss shows what was there.
        assertTrue(screen, screen.contains("Signed in as ada@welretor.example") && screen.contains("WelreTor Meetup Lisbon"));
        assertEquals("5001", StateManager.getGlobalUser(context).getId());
        assertEquals(2, eventsOfTheSignedInAccount().size());
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongPasswordOrUnknownEmailIsTold() {
        // Continue with an empty email keeps the screen and shows no error text.
        Phone phone = new Phone().launch().tap("Continue");
        assertEquals(SigninEnterEmailActivity.class, phone.activity().getClass());
        assertFalse(phone.screen().contains("does not have access"));

        phone.type("Email address", "nobody@welretor.example").tap("Continue");
        assertTrue(phone.screen().contains("This email address does not have access to this app"));

        // An empty password is refused in the same way: the screen stays and no error is shown.
        phone.type("Email address", "ada@welretor.example").tap("Continue").tap("Sign in");
        assertEquals(SigninEnterPasswordActivity.class, phone.activity().getClass());
        assertFalse(phone.screen().contains("Incorrect password"));

        phone.type("Password", "not-her-pass").tap("Sign in");
        assertEquals(SigninEnterPasswordActivity.class, phone.activity().getClass());
        assertTrue(phone.screen().contains("Incorrect password"));
        // A wrong password must leave no global user kept.
        assertNull(StateManager.getGlobalUser(context));
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() {
        Phone phone = new Phone().launch().type("Email address", "ben@welretor.example").tap("Continue")
                .tap("Reset the password of ben@welretor.example?");
        assertTrue(phone.screen().contains("A new password will be sent"));

        String screen = phone.tap("Reset password").screen();
        // Toasts show in the screen text as "[toast: …]".
        assertTrue(screen, screen.contains("[toast: Password reset email sent]"));
    }

    @Test
    public void aGuestSignsInAndEntersTheEventOpenToGuests() throws InterruptedException {
        // no accounts on the phone: back from the email screen to the choice of account, which offers the guest
        Phone phone = new Phone().launch().back().tap("Continue as a guest").settleWhile(SignInEventPickerActivity.class);

        assertTrue(StateManager.isGuestMode(context));
        // the only event open to guests is picked at once; a guest's profile is not set up yet
        assertEquals(phone.screen(), ProfileFillerActivity.class, phone.activity().getClass());
        // Event 42 is the only event open to guests, so it is the one taken.
        assertEquals("42", EventConfigManager.getInstance(context).getEventConfig().getId());
        assertTrue(phone.screen().contains("You are signed in as a guest"));
    }

    @Test
    public void aBranchLinkTokenSignsIn() throws Exception {
        // Branch's SDK hands the link's SeamlessLoginToken to the sign-in screen (enable_seamless_login is off in this
        // build and Branch's servers can't be reached): from there on the app's own code runs
        Phone phone = new Phone().launch();
        // getDeclaredMethod finds only methods declared in that exact class, so the lookup goes to
        // the superclass. setAccessible lets a non-public method be called.
        Method withBranch = phone.activity().getClass().getSuperclass().getDeclaredMethod("authenticateWithBranch", String.class);
        withBranch.setAccessible(true);

        // A token the server doesn't accept leaves the email screen and no user.
        withBranch.invoke(phone.activity(), "not-a-token");
        phone.settle();
        assertEquals(SigninEnterEmailActivity.class, phone.activity().getClass());
        assertNull(StateManager.getGlobalUser(context));

        withBranch.invoke(phone.activity(), "branch-ada-7f3a");
        phone.settle();
        assertEquals(SignInEventPickerActivity.class, phone.activity().getClass());
        // This is the same global id as ada's password sign-in, with the same two events listed.
        assertEquals("5001", StateManager.getGlobalUser(context).getId());
        assertEquals(2, eventsOfTheSignedInAccount().size());
    }
}
