package me.welretor.main;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.Phone;
import me.welretor.R;
import me.welretor.ui.MicroAppErrorFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the main screen's drawer opens each micro app of the event's config; an unknown type opens the error screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The summit's drawer entries for an attendee, each with a text of its own screen (the web pages, the badge, the
     * update and the scanner: WebAppsTest; the lead scanner is an exhibitor's), "Coming Soon" last (unknown type). */
    private static final String[][] ENTRIES = {{"Agenda", "My Agenda"}, {"Activity Feed", "How is the event going for you?"},
            {"Everything", "How is the event going for you?"}, {"Speakers", "Grace Hopper"}, {"Exhibitors", "Umbrella Devices"},
            {"Sponsors", "Gold Sponsor: Acme Robotics"}, {"Documents", "Venue guide"}, {"Subjects", "Artificial Intelligence"},
            {"Tracks", "Artificial Intelligence"}, {"My Bookmarks", "Silver Sponsor: Globex Software"},
            {"My Profile", "Mobile Lead at Analytical Apps"}, {"People", "Founder, Initech Maps"}, {"Friends", "Followers\n  Following"},
            {"Leaderboard", "Product Designer\n"}, {"Badges", "Deal Maker"}, {"Polls", "Which platform do you ship first?"},
            {"Surveys", "Event Feedback"}, {"Venue Map", "Exhibitor list"}, {"Host: Acme Robotics", "Booth A12"},
            {"Settings", "Notify my followers"}};

    @Test
    public void eachMicroAppOpensFromTheDrawerAndAnUnknownOneShowsTheErrorScreen() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        Activity main = phone.activity();
        for (String[] entry : ENTRIES) {
            String screen = phone.drawer(entry[0]).screen();
            assertTrue(entry[0] + " shows " + screen, screen.contains(entry[1]));
            // Up to 4 backs to return to the main screen. Entries whose content opens inside the
            // main activity skip the loop, and the assert fails if 4 backs are not enough.
            for (int i = 0; i < 4 && phone.activity() != main; i++) {
                phone.back();
            }
            assertEquals(entry[0], main, phone.activity());
        }
        // The unknown type opens no new activity. Its error fragment replaces the main screen's
        // content.
        phone.drawer("Coming Soon");
        assertTrue(content(main) instanceof MicroAppErrorFragment);
        assertTrue(phone.screen(), phone.screen().contains("Coming Soon"));
    }

    private static Fragment content(Activity activity) {
        // A micro app opened from the drawer shows as the fragment in root_container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.root_container);
    }
}
