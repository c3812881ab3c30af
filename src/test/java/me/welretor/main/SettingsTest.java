/*
 * Exercises the settings screen as "ada". One test flips a notification switch and reads the
 * user's settings back from the server. The other test scrolls the settings list to "Switch
 * event", opens the event picker, and logs out from there. It then checks the stored login flag,
 * the stored user, the sign-in screen and the local list table.
 */
package me.welretor.main;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.ListTable;
import me.welretor.model.CurrentUserSettings;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10 and 11: settings change the user's settings on the server; switch event; log out back to onboarding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aNotificationSwitchChangesTheSettingsOnTheServer() throws InterruptedException {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        // The expected server value is the inverse of the value stored locally before the tap, so
        // the test passes whichever way the setting starts.
        boolean before = StateManager.getUserSettings(phone.activity()).isSendToFollowers();
        phone.drawer("Settings").tap("Notify my followers");

        Answer<CurrentUserSettings> answer = new Answer<>();
        ServerApi.getCurrentUserSettings(answer);
        assertEquals(!before, answer.await().value().isSendToFollowers());
    }

    @Test
    public void switchEventOpensThePickerAndLogOutThereEndsOnTheSignInScreenWithLocalDataCleared() {
        Phone phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        assertTrue(phone.screen(), phone.activity() instanceof BaseNavigationDrawerFragmentActivity);
        phone.drawer("Settings");
        ListView list = (ListView) phone.activity().findViewById(android.R.id.list);
        // Only rows that are laid out reach the screen text, so the list is scrolled until the
        // entry shows or the last row is visible; the second condition ends the loop even if the
        // entry never appears.
        while (!phone.screen().contains("Switch event") && list.getLastVisiblePosition() < list.getCount() - 1) {
            list.setSelection(list.getLastVisiblePosition());
            phone.settle();
        }
        phone.tap("Switch event");
        assertEquals(SignInEventPickerActivity.class, phone.activity().getClass());

        // "button1" is the confirming button of the logout dialog.
        phone.menu("menu_logout").tap("button1");
        assertEquals(SigninEnterEmailActivity.class, phone.activity().getClass());
        assertFalse(StateManager.isLoggedIn(phone.activity()));
        assertNull(StateManager.getUser(phone.activity()));
        assertTrue(phone.screen().contains("Email address"));
        Cursor lists = phone.activity().getContentResolver().query(ListTable.CONTENT_URI, null, null, null, null);
        // A null cursor counts as zero rows, the same as an empty table.
        assertEquals(0, lists == null ? 0 : lists.getCount());
    }
}
