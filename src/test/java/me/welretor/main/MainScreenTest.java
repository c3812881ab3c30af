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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 9: the main screen's drawer opens each micro app of the event's config; an unknown type opens the error screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The summit's drawer entries for an attendee (the lead scanner is an exhibitor's; "Scan a Code" needs the
     * camera scanner's native library, a device part), "Coming Soon" last (unknown type). */
    private static final String[] ENTRIES = {"Agenda", "Activity Feed", "Everything", "Speakers", "Exhibitors", "Sponsors",
            "Documents", "Subjects", "Tracks", "My Bookmarks", "My Profile", "People", "Friends", "Leaderboard", "Badges",
            "Polls", "Surveys", "Venue Map", "Host: Acme Robotics", "Post an Update", "Photos", "Welcome",
            "My Badge", "About", "Settings"};

    @Test
    public void eachMicroAppOpensFromTheDrawerAndAnUnknownOneShowsTheErrorScreen() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        Activity main = phone.activity();
        for (String entry : ENTRIES) {
            phone.drawer(entry);
            Activity shown = phone.activity();
            assertNotNull(entry, shown);
            if (shown == main) {
                assertNotNull(entry + " shows nothing", content(main));
            }
            for (int i = 0; i < 4 && phone.activity() != main; i++) {
                phone.back();
            }
            assertEquals(entry, main, phone.activity());
        }
        phone.drawer("Coming Soon");
        assertTrue(content(main) instanceof MicroAppErrorFragment);
        assertTrue(phone.screen(), phone.screen().contains("Coming Soon"));
    }

    private static Fragment content(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.root_container);
    }
}
