/*
 * Signs people in through LeadsTest.signIn, acts on the activity feed and a check-in's comment
 * screen through Phone, and checks each change both on screen and by reading the feed back from
 * the server. Server reads go through ServerApi's activity feed service with an Answer, whose
 * await blocks until the callback arrives and then holds either value() or error. The config
 * qualifiers give a 360 dp wide, 3000 dp tall screen, so lists lay out far more rows than a normal
 * phone would.
 */
package me.welretor.feed;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.api.ServerApi;
import me.welretor.leads.LeadsTest;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.model.Image;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.ui.image.GalleryImageFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The activity feed and its check-ins, run as a person does, checked on screen and on the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class FeedTest {

    /**
     * Texts of seeded check-ins, used to find cards on screen and to check that one is absent.
     */
    private static final String FRONT_ROW = "Front row for Robolectric #testing @Ada Lovelace";
    private static final String RETRY = "Great ideas about retry queues #offline #summit";
    private static final String COFFEE = "Coffee is on the upper floor, next to booth B3 #summit";

    /**
     * Blocks until the server returns the activity with this id.
     */
    private static ActivityFeedItem onServer(String activityId) throws InterruptedException {
        Answer<ActivityFeedItem> answer = new Answer<>();
        ServerApi.getProvider().getActivityFeedV2Service().getActivity(activityId, answer);
        return answer.await().value();
    }

    private static boolean commented(ActivityFeedItem item, String text) {
        // A null comment list counts as no match; comments must equal the text exactly.
        if (item.getComments() != null) {
            for (me.welretor.model.CheckinComment c : item.getComments()) {
                if (text.equals(c.getComments())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String ownComment(Phone phone) {
        for (String line : phone.screen().split("\n")) {
            // A comment line begins with its author's name, so the line is matched by its ending
            // and returned whole for tap.
            if (line.trim().endsWith(" See you there @Farah #testing")) {
                return line.trim();
            }
        }
        // Failing with the whole screen shows what lines were there.
        throw new AssertionError(phone.screen());
    }

    @Test
    public void theFeedShowsCardsNewestFirstAndASatisfactionAnswerReachesTheServer() throws InterruptedException {
        // chloe's question: no other test answers it
        Phone phone = LeadsTest.signIn("chloe");
        String feed = phone.screen();
        // the question (asked now) above the check-in of 15 minutes ago
        int card = feed.indexOf("How is the event going for you?");
        // indexOf gives order on screen: the question must be present and come before the Front
        // row check-in, newest first.
        assertTrue(feed, 0 <= card && card < feed.indexOf(FRONT_ROW));
        assertTrue(satisfactionAsked());
        // Taps the answer by its emoji text.
        phone.tap("\uD83D\uDE42");
        assertTrue(phone.screen(), phone.screen().contains("Thanks for your feedback!"));
        // After answering, the server's feed no longer holds the card.
        assertFalse(satisfactionAsked());
    }

    /** Whether the server's feed for the signed-in user still holds the satisfaction card. */
    private static boolean satisfactionAsked() throws InterruptedException {
        Answer<java.util.List<ActivityFeedGroup>> answer = new Answer<>();
        ServerApi.getProvider().getActivityFeedV2Service().getActivityGroups(null, answer);
        for (ActivityFeedGroup group : answer.await().value()) {
            // Only the first activity of each group is checked for the satisfaction type.
            if (group.getActivities().get(0).getType() == ActivityType.SATISFACTION) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCheckinIsLikedCommentedRepliedCopiedFlaggedAndItsOwnCommentDeleted() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ben").tap(FRONT_ROW);
        assertEquals(CheckinCommentsFragmentActivity.class, phone.activity().getClass());

        phone.menu("menu_like");
        // Liking twice toggles: one like, then none, and the server may return either null or an
        // empty list for none.
        assertEquals(1, onServer("CHK-3003").getLikes().size());
        phone.menu("menu_like");
        assertTrue(onServer("CHK-3003").getLikes() == null || onServer("CHK-3003").getLikes().isEmpty());

        phone.type("comments_editText", "   ");
        // Whitespace only keeps the send button disabled.
        assertFalse(phone.find("comments_send_button").isEnabled());

        phone.type("comments_editText", "See you there @Farah #testing").tap("comments_send_button");
        assertTrue(phone.screen().contains("See you there @Farah #testing"));
        assertTrue(commented(onServer("CHK-3003"), "See you there @Farah #testing"));

        phone.tap("Dan Evans Save me a seat @Farah").tap("Reply");
        // Reply fills the field with the commenter's name as a mention.
        assertEquals("@Dan Evans", ((TextView) phone.find("comments_editText")).getText().toString().trim());
        phone.tap("Dan Evans Save me a seat @Farah").tap("Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf turns a null clipboard text into "null", so the assert fails instead of
        // throwing.
        assertTrue(String.valueOf(clipboard.getText()).contains("Save me a seat @Farah"));

        // ben's own comment line, found by ownComment, offers Delete.
        phone.tap(ownComment(phone)).tap("Delete");
        assertFalse(commented(onServer("CHK-3003"), "See you there @Farah #testing"));

        phone.menu("menu_flag").tap("Flag");
        // Flagging ends on a message containing "complete".
        assertTrue(phone.screen().contains("complete"));
    }

    @Test
    public void theOwnerDeletesHisCheckin() throws InterruptedException {
        // Deleting is confirmed with Yes and returns to the feed.
        Phone phone = LeadsTest.signIn("dan").tap(COFFEE).menu("menu_delete").tap("Yes");
        assertEquals(ActivityFeedFragmentActivity.class, phone.activity().getClass());
        assertFalse(phone.screen().contains(COFFEE));
        Answer<ActivityFeedItem> answer = new Answer<>();
        ServerApi.getProvider().getActivityFeedV2Service().getActivity("CHK-3004", answer);
        // After deletion the server answers the lookup with an error instead of a value.
        assertTrue(answer.await().error != null);
    }

    @Test
    public void aHashtagOpensTheFeedOfThatHashtagOnly() {
        // tapSpan taps the #testing span inside the Front row text, not the whole card.
        Phone phone = LeadsTest.signIn("chloe").tapSpan(FRONT_ROW, "#testing");
        assertEquals(HashtagFeedFragmentActivity.class, phone.activity().getClass());
        String screen = phone.screen();
        assertTrue(screen, screen.contains(FRONT_ROW));
        // The retry queues check-in carries #offline and #summit but not #testing.
        assertFalse(screen, screen.contains(RETRY));
    }

    @Test
    public void aCheckinsPhotoOpensFullScreen() throws Exception {
        LeadsTest.signIn("chloe");
        Answer<ActivityFeedItem> posted = new Answer<>();
        ServerApi.checkin(new CheckinPost(null, "Our booth at sunrise"), posted);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8x8 PNG built with ImageIO, enough for the server to store an image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Answer<Image> image = new Answer<>();
        ServerApi.uploadImage(posted.await().value().getId(), png.toByteArray(), image);
        String url = image.await().value().getUrl();
        // Takes the text from the last '/' up to and including the last '-': ".../img/abc-7.png"
        // gives "/abc-", which the gallery intent's extras must contain.
        String name = url.substring(url.lastIndexOf('/'), url.lastIndexOf('-') + 1);

        // chloe stays signed in, so a new launch returns to the feed; up to ten settles wait for
        // it.
        Phone phone = new Phone().launch();
        for (int i = 0; i < 10 && !(phone.activity() instanceof ActivityFeedFragmentActivity); i++) {
            phone.settle();
        }
        // As the feed lists newest first, this is expected to be the check-in just posted.
        phone.tap("activity_comment_view");
        assertEquals(CheckinCommentsFragmentActivity.class, phone.activity().getClass());
        phone.tap("activity_info_image");
        assertEquals(GalleryImageFragmentActivity.class, phone.activity().getClass());
        // The gallery was opened for the uploaded image.
        assertTrue(phone.activity().getIntent().getExtras().toString().contains(name));
    }
}
