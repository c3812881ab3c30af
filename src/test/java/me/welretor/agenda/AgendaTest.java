/*
 * Signs ada into WelreTor Summit and drives the agenda screens, checking screen text against item
 * times in the app's database and against alarms and notifications recorded by Robolectric's
 * shadows. agenda() waits for the main screen and opens the drawer entry, setting the shared phone
 * field that open() reads, so open() must follow agenda(). open() searches the day pager and each
 * day's list for a session title before tapping it, because sessions are placed relative to now
 * and their day and row vary between runs.
 */
package me.welretor.agenda;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import me.welretor.Phone;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.views.MyAgendaSlidingUpPanelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agenda jobs, run from the start as ada: days, filters, session details and actions, bookmarks, reminders. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    /**
     * Set by agenda() or directly by a test; open() and the assertions read it.
     */
    private Phone phone;

    private Phone agenda() {
        phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass");
        // Up to ten extra settles, stopping as soon as a drawer activity is showing; if none
        // appears, the drawer call still runs.
        for (int i = 0; i < 10 && !(phone.activity() instanceof BaseNavigationDrawerFragmentActivity); i++) {
            phone.settle(); // the data dump can take longer than one settle on a busy machine
        }
        return phone.drawer("Agenda");
    }

    /**
     * Turns to the day that shows the session, scrolling its list (today's opens at the first session not ended, so a
     * past one of today is above it), then opens it (the sessions are placed relative to now).
     */
    private Phone open(String session) {
        ViewPager pager = (ViewPager) phone.activity().findViewById(R.id.pager);
        // Pages are visited in order until the title shows on screen.
        for (int i = 0; i < pager.getAdapter().getCount() && !phone.screen().contains(session); i++) {
            // No smooth scroll, so the next settle already sees the chosen page.
            pager.setCurrentItem(i, false);
            phone.settle();
            // The pager keeps neighbouring pages as children, so each loaded page's list is
            // scrolled, not only the current one.
            for (int page = 0; page < pager.getChildCount(); page++) {
                AbsListView day = (AbsListView) pager.getChildAt(page).findViewById(android.R.id.list);
                // A child without android.R.id.list gives a null day, which skips the scroll.
                for (int at = 0; day != null && at < day.getCount() && !phone.screen().contains(session); at++) {
                    // One row at a time, settling after each, until the title becomes visible.
                    day.setSelection(at);
                    phone.settle();
                }
            }
        }
        return phone.tap(session);
    }

    @Test
    public void theBookmarksListShowsTheBookmarkedItemsOtherThanSessions() {
        phone = Phone.signedInTo("WelreTor Summit", "ada@welretor.example", "ada-pass").drawer("My Bookmarks");
        // the sessions are in My Agenda (ItemDAO.getMultipleItemByIds): the bookmarks list holds the other items
        assertTrue(phone.screen(), phone.screen().contains("Silver Sponsor: Globex Software"));
        // A session bookmarked by ada, so it belongs in My Agenda rather than this list.
        assertFalse(phone.screen(), phone.screen().contains("Designing for Offline"));
    }

    @Test
    public void theAgendaShowsTheDaysAndMyAgendaTheBookmarkedSessions() {
        agenda();
        assertTrue(phone.screen(), phone.screen().contains("Mobile Growth Panel"));
        MyAgendaSlidingUpPanelView panel = (MyAgendaSlidingUpPanelView) phone.find("sliding_layout");
        phone.tap("My Agenda");
        // Tapping My Agenda expands the sliding panel; back below collapses it instead of leaving
        // the screen.
        assertTrue(panel.isPanelExpanded());
        assertTrue(phone.screen(), phone.screen().contains("Designing for Offline")); // ada bookmarked 1002 and 1005
        phone.back();
        assertFalse(panel.isPanelExpanded());
    }

    @Test
    public void aFilterNarrowsTheDayListsAndClearBringsThemBack() {
        // Design is picked in the filter dialog; Mobile Growth Panel should then drop out and the
        // "Filtering on" note appear.
        agenda().menu("menu_filter").tap("Design").tap("Apply");
        assertFalse(phone.screen(), phone.screen().contains("Mobile Growth Panel"));
        assertTrue(phone.screen(), phone.screen().contains("Filtering on"));
        phone.menu("menu_filter").tap("Clear").tap("Apply");
        assertTrue(phone.screen(), phone.screen().contains("Mobile Growth Panel"));
    }

    @Test
    public void aSessionShowsItsSpeakersAttendeesAndPolls() {
        agenda();
        open("Testing Android Apps on the JVM");
        assertTrue(phone.screen(), phone.screen().contains("Grace Hopper"));
        long[] times = times("1003");
        long now = System.currentTimeMillis();
        // The expectation is computed at test time: with start 10:00, end 11:00 and now 10:30 the
        // label must show, and at 11:00 or later it must not.
        assertEquals(phone.screen(), times[0] <= now && now < times[1], phone.screen().contains("Happening now"));
        phone.tap("Polls");
        assertTrue(phone.screen(), phone.screen().contains("Do you run UI tests on the JVM?"));
        String activity = phone.tap("Activity").screen();
        // The Front row check-in belongs to this session's activity, the retry queues one does
        // not.
        assertTrue(activity, activity.contains("Front row for Robolectric") && !activity.contains("Great ideas about retry queues"));
    }

    /** The session's start and end as the app holds them (its database, filled from the server's data dump). */
    private static long[] times(String itemId) {
        try (Cursor item = RuntimeEnvironment.getApplication().getContentResolver().query(ItemTable.buildItemUri(itemId), null, null, null, null)) {
            // If the item has no row, moveToFirst fails and getLong throws.
            item.moveToFirst();
            // Both columns hold milliseconds, compared directly with System.currentTimeMillis().
            return new long[]{item.getLong(item.getColumnIndexOrThrow("start_date")), item.getLong(item.getColumnIndexOrThrow("end_date"))};
        }
    }

    @Test
    public void aRunningSessionIsCheckedIntoAndAPastOneAsksForItsSurvey() {
        agenda();
        open("Mobile Growth Panel").tap("Check in here");
        assertTrue(phone.screen(), phone.screen().contains("Post an update"));
        phone.back();
        // Reopening refetches the attendees, so the check-in just made shows as the "AL" entry.
        open("Mobile Growth Panel"); // the attendees come back from the server
        assertTrue(phone.screen(), phone.screen().contains("AL"));
        phone.back();
        // On a session already ended, the contextual button opens the survey list.
        open("Designing for Offline").tap("contextual_button");
        assertEquals(SurveyListFragmentActivity.class, phone.activity().getClass());
    }

    @Test
    public void bookmarkingSetsAReminderTenMinutesBeforeWhoseActionChecksInAndOpensTheSession() throws Exception {
        agenda();
        open("Live Polling Lab").tap("contextual_button");
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            // The last alarm whose pending intent action is the item id "1006" wins; if none
            // matches, alarm stays null and the next assert throws.
            alarm = "1006".equals(shadowOf(scheduled.operation).getSavedIntent().getAction()) ? scheduled : alarm;
        }
        // Ten minutes before start: a start of 14:00:00 gives a trigger of 13:50:00, that is start
        // minus 600000 ms.
        assertEquals(times("1006")[0] - 10 * 60_000L, alarm.triggerAtTime);

        phone.back();
        // Fires the alarm's pending intent as the system would; the settle lets the app post the
        // notification, looked up under id 1006.
        alarm.operation.send();
        phone.settle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1006);
        assertEquals("Live Polling Lab", shadowOf(notification).getContentTitle().toString());

        // its action tapped in the status bar: the system starts its intent
        phone.activity().startActivity(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        phone.settle();
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Live Polling Lab"));
        // The action recorded a check-in for the session in the user cache.
        assertTrue(UserContextCacheImpl.getInstance().hasShownupForItem("1006"));
    }
}
