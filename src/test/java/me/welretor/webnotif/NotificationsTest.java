/*
 * Tests incoming pushes, the in-app notification list and beacon messages for the account signed
 * in through WebAppsTest.ada. Posted notifications are read from Robolectric's shadow
 * NotificationManager and opened by starting the intent saved in their content PendingIntent. The
 * server's view of read notifications comes from the admin user dump, where read ones are marked
 * hidden. Push handling runs on another thread, so tests settle the phone up to 20 times until a
 * result appears.
 */
package me.welretor.webnotif;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.welretor.Answer;
import me.welretor.Phone;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.ibeacon.BeaconRangeNotifier;
import me.welretor.model.UserDump;
import me.welretor.notifications.NotificationsFragmentActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, the notification list and beacon messages, run from the start as ada. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Returns every notification currently posted, read fresh on each call so polling loops see
     * new ones.
     */
    private static List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the notification: the system starts its intent. */
    private static void open(Phone phone, Notification notification) {
        // Robolectric keeps the intent a PendingIntent wraps. Starting it from the current
        // activity and then settling brings up the screen the notification leads to.
        phone.activity().startActivity(shadowOf(notification.contentIntent).getSavedIntent());
        phone.settle();
    }

    /** The notifications the server changed since the app's last sync that it now sends as read (hidden). */
    private static List<String> readOnServer() throws InterruptedException {
        Answer<UserDump> dump = new Answer<>();
        // The dump is for the user id StateManager holds, that is, the signed-in account.
        ServerApi.getProvider().getAdminV2Service().getUserDump(StateManager.getUserId(RuntimeEnvironment.getApplication()), dump);
        List<String> titles = new ArrayList<>();
        // Titles keep the dump's order, and tests compare them as whole lists, so that order
        // matters.
        for (me.welretor.model.Notification n : dump.await().value().getNotifications()) {
            if (n.isHidden()) {
                titles.add(n.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void aPushShowsANotificationThatOpensItsScreen() {
        Phone phone = WebAppsTest.ada();
        // In the payload, aps.alert becomes the notification text, Title its title and Route the
        // screen it opens.
        phone.push("{\"aps\":{\"alert\":\"Robolectric live demo\"},\"Title\":\"Starting now\",\"Route\":\"dd://item/1003\"}");
        for (int i = 0; i < 20 && shown().isEmpty(); i++) {
            phone.settle(); // the service handles the push on its own thread
        }
        // Exactly one notification must be posted for one push.
        assertEquals(1, shown().size());
        assertEquals("Starting now", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Robolectric live demo", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        open(phone, shown().get(0));
        assertEquals(ItemDetailsFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Testing Android Apps on the JVM"));

        // one without an alert shows its title alone
        phone.push("{\"Title\":\"Doors open\",\"Route\":\"dd://item/1003\"}");
        // Waits until the first listed notification carries the new title. A push without
        // aps.alert must still show its Title.
        for (int i = 0; i < 20 && !"Doors open".equals(shown().get(0).extras.getString(Notification.EXTRA_TITLE)); i++) {
            phone.settle();
        }
        assertEquals("Doors open", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theNotificationListOpensOneAndClearsAll() throws Exception {
        Phone phone = WebAppsTest.ada();
        // The drawer entry labelled "3" leads to the notification list.
        phone.drawer("3");
        assertEquals(NotificationsFragmentActivity.class, phone.activity().getClass());
        // Opening the follow notification shows that profile and marks only that notification read
        // on the server.
        phone.tap("Chloe Diaz Is now following you");
        assertEquals(ProfileDisplayFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Chloe Diaz\n  Product Designer"));
        assertEquals(Collections.singletonList("Chloe Diaz followed you"), readOnServer());
        // Clear all marks every remaining notification read. Afterwards all three titles come back
        // hidden, in dump order.
        phone.back().menu("menu_clear_all");
        assertFalse("nothing left to clear", phone.screen().contains("Clear"));
        assertEquals(Arrays.asList("Chloe Diaz followed you", "Farah Ghani mentioned you", "The party moves to the rooftop"),
                readOnServer());
    }

    @Test
    public void aBeaconMessageIsShownOnceAfterItsCountdown() throws Exception {
        Phone phone = WebAppsTest.ada();
        // The three ids are what the app matches to the entrance message; RSSI and transmit power
        // complete the ranging result.
        Beacon entrance = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("1").setId3("1")
                .setRssi(-60).setTxPower(-59).build();
        // the radio is a device: the ranging results are handed to the app's range notifier as the library does
        BeaconRangeNotifier notifier = new BeaconRangeNotifier(RuntimeEnvironment.getApplication());
        // A region with all ids null matches any beacon.
        Region region = new Region("event", null, null, null);
        notifier.didRangeBeaconsInRegion(Collections.singletonList(entrance), region);
        phone.settle();
        // The first sighting only starts the one-second countdown, so nothing is posted yet.
        assertEquals(0, shown().size());
        Thread.sleep(1100); // the entrance message counts down one second
        notifier.didRangeBeaconsInRegion(Collections.singletonList(entrance), region);
        phone.settle();
        // A sighting after more than a second posts the message.
        assertEquals(1, shown().size());
        assertEquals("Welcome to the WelreTor Summit", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        Thread.sleep(1100);
        notifier.didRangeBeaconsInRegion(Collections.singletonList(entrance), region);
        phone.settle();
        // A third sighting a second later still leaves one notification: the message shows once.
        assertEquals(1, shown().size());
        // The message's link opens the agenda list.
        open(phone, shown().get(0));
        assertEquals(AgendaListFragmentActivity.class, phone.activity().getClass());
        assertTrue(phone.screen(), phone.screen().contains("Mobile Growth Panel")); // the link's list, the Summit's agenda
    }
}
