package me.welretor.people;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.leads.LeadsTest;
import me.welretor.model.User;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, people, friends, leaderboard and badges, from the drawer as Ben. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private static boolean follows(String userId, String followedId) throws InterruptedException {
        Answer<List<User>> answer = new Answer<>();
        ServerApi.getProvider().getUserV2Service().getFollowing(userId, answer);
        for (User user : answer.await().value()) {
            if (followedId.equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    private static List<User> connections(String userId, boolean following) throws InterruptedException {
        Answer<List<User>> answer = new Answer<>();
        if (following) {
            ServerApi.getProvider().getUserV2Service().getFollowing(userId, answer);
        } else {
            ServerApi.getProvider().getUserV2Service().getFollowers(userId, answer);
        }
        return answer.await().value();
    }

    private static User user(String userId) throws InterruptedException {
        Answer<User> answer = new Answer<>();
        ServerApi.getUserById(userId, answer);
        return answer.await().value();
    }

    /** The bodies of the messages the server keeps from one attendee to another (its own record of them). */
    private static int messages(String from, String to, String body) {
        List<JsonObject> events = ReflectionHelpers.getField(System.getProperties().get("welretor.test.server"), "events");
        int count = 0;
        for (JsonObject event : events) {
            if (event.has("UserMessages")) {
                for (JsonElement e : event.getAsJsonArray("UserMessages")) {
                    JsonObject m = e.getAsJsonObject();
                    count += from.equals(m.get("SenderUserId").getAsString()) && to.equals(m.get("RecipientUserId").getAsString())
                            && body.equals(m.get("Body").getAsString()) ? 1 : 0;
                }
            }
        }
        return count;
    }

    @Test
    public void myProfileShowsTheUsersDetailsCountsAndInfoAndItsEditOpensTheProfileForm() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ada").drawer("My Profile");
        User ada = user("101");
        String screen = phone.screen();
        // every request of the screen is signed right (they used to race in OAuthStack: "Invalid OAuth signature")
        assertFalse(screen, screen.contains("[toast"));
        assertTrue(screen, screen.contains("Ada Lovelace\n  " + ada.getTitle() + " at " + ada.getCompany())
                && screen.contains("Badges") && screen.contains("Friends"));
        assertTrue(screen, screen.contains(connections("101", false).size() + "\n  Followers")
                && screen.contains(connections("101", true).size() + "\n  Following"));
        assertTrue(shadowOf((WebView) phone.find("bio_profile_details_webText")).getLastLoadDataWithBaseURL().data.contains(ada.getBio()));
        phone.menu("menu_edit_profile");
        assertEquals(ProfileFillerActivity.class, phone.activity().getClass());
    }

    @Test
    public void anEditedTitleReachesTheServerAndShowsOnTheOwnProfile() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ben").drawer("People").tap("Ben Carter").tap("Edit profile");
        assertEquals(CreateProfileActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Ben\n  Carter") && phone.screen().contains("Twitter"));
        String title = "Head of Robots " + System.nanoTime() % 10000;
        phone.type("Title Optional…", title).menu("action_done");
        assertEquals(ProfileDisplayFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Ben Carter\n  " + title));
        assertEquals(title, user("102").getTitle());
    }

    @Test
    public void aMessageToAnAttendeeReachesTheServerAnEmptyOneIsNotSentAndAProfilesActivityTabShowsItsActivities() {
        Phone phone = LeadsTest.signIn("ben").drawer("People").tap("Chloe Diaz").tap("Send a message");
        assertTrue(phone.screen(), phone.screen().contains("[dialog]") && phone.screen().contains("Your message"));
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        text.setText("   ");
        phone.settle().tap("Send");
        assertTrue("an empty message is not sent", phone.screen().contains("[dialog]"));

        String body = "Let us meet at booth A12 " + System.nanoTime();
        text.setText(body);
        phone.settle().tap("Send");
        assertFalse(phone.screen(), phone.screen().contains("[dialog]"));
        for (int i = 0; i < 20 && messages("102", "103", body) == 0; i++) {
            phone.settle();
        }
        assertEquals(1, messages("102", "103", body));

        String activity = phone.back().tap("Farah Ghani").tap("Activity").screen();
        assertTrue(activity, activity.contains("Front row for Robolectric") && !activity.contains("Great ideas about retry queues"));
    }

    @Test
    public void friendsListsTheFollowersAndTheFollowingOnTheirTabs() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ada").drawer("Friends");
        for (User follower : connections("101", false)) {
            assertTrue(phone.screen(), phone.screen().contains(follower.getFirstName() + " " + follower.getLastName()));
        }
        phone.tap("Following");
        assertEquals(ConnectionsTabFragment.FOLLOWING_TAB, ((ViewPager) phone.find("connections_view_pager")).getCurrentItem());
        for (User followed : connections("101", true)) {
            assertTrue(phone.screen(), phone.screen().contains(followed.getFirstName() + " " + followed.getLastName()));
        }
    }

    @Test
    public void theOwnNetworkingTabOffersToFindPeopleWhileTheUserHasNoConnections() {
        Phone phone = LeadsTest.signIn("dan").drawer("People").tap("Dan Evans").tap("Networking");
        // nobody follows dan, nor does he follow anyone
        assertTrue(phone.screen(), phone.activity().findViewById(R.id.profile_no_followers_card).isShown());
        phone.tap("no_followers_find_people_button");
        assertEquals(UsersFragmentActivity.class, phone.activity().getClass());
    }

    @Test
    public void thePeopleListOpensAnAttendeeWhoIsFollowedAndUnfollowedOnTheServer() throws InterruptedException {
        Phone phone = LeadsTest.signIn("ben").drawer("People");
        assertTrue(phone.screen(), phone.screen().contains("Founder, Initech Maps") && phone.screen().contains("Farah Ghani"));
        phone.tap("Dan Evans");
        assertEquals(ProfileDisplayFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("About") && phone.screen().contains("Networking"));
        phone.menu("menu_follow");
        assertTrue(follows("102", "104"));
        phone.menu("menu_follow");
        assertTrue(!follows("102", "104"));
    }

    @Test
    public void theLeaderboardListsTheScoresHighestFirst() {
        String screen = LeadsTest.signIn("ben").drawer("Leaderboard").screen();
        assertTrue(screen, screen.contains("Chloe Diaz") && screen.contains("All groups"));
        int previous = Integer.MAX_VALUE;
        for (String line : screen.split("\n")) {
            if (line.trim().matches("\\d+")) {
                assertTrue(screen, Integer.parseInt(line.trim()) <= previous);
                previous = Integer.parseInt(line.trim());
            }
        }
    }

    @Test
    public void badgesListsTheEventsBadges() {
        String screen = LeadsTest.signIn("ben").drawer("Badges").screen();
        assertTrue(screen, screen.contains("Deal Maker") && screen.contains("Captured a lead."));
        // in the event's display order, not by name
        assertTrue(screen, screen.indexOf("First Check-in") < screen.indexOf("Chatterbox"));
    }
}
