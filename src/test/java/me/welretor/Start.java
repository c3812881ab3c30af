/*
 * Drives the app by hand from a terminal: a single JUnit test starts the stub event server,
 * launches the app through Phone, then reads standard input line by line. Each line is split into
 * a command word and an argument, then handed to a Phone method or turned into device input such
 * as notifications, beacon ranging or network changes. After every line, whatever its outcome, the
 * screen and all posted notifications are printed. The loop ends on quit, at end of input, or once
 * no activity is left.
 */
package me.welretor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;

import me.welretor.ibeacon.BeaconRangeNotifier;
import me.welretor.leads.ShadowZBarScannerView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see the README): runs the app under Robolectric from its launcher activity and reads commands
 * from standard input, printing the screen after each. The screen is tall, so that lists show all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp", shadows = ShadowZBarScannerView.class)
public class Start {

    /**
     * Printed once at start and again for any unknown command word.
     */
    static final String HELP = "commands: screen | tap TEXT-OR-ID-OR-LINKED-WORD | type [TEXT-OR-ID] = TEXT | back | menu TITLE-OR-ID"
            + " | drawer ENTRY | wait | png FILE | quit\n  and what devices and services hand the app: open URL | pick FILE | scan TEXT"
            + " | network up|down | push JSON | notification TITLE | beacon UUID MAJOR MINOR";

    @Test
    public void run() throws Exception {
        // Started before the app launches, so the server is already up before the app can first
        // reach it.
        Server.ensureStarted();
        Phone phone = new Phone().launch();
        System.out.println(HELP);
        System.out.println(phone.screen());
        // One notifier, built on the application context, serves every beacon command of the
        // session.
        BeaconRangeNotifier beacons = new BeaconRangeNotifier(RuntimeEnvironment.getApplication());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 keeps inner spaces in the argument, so "tap Join event" gives "tap"
            // and "Join event"; a blank line gives one empty word, which falls to the "" case and
            // just reprints the screen.
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "tap":
                        // This only warns; the tap still goes ahead, so the printed screen shows
                        // what tapping a greyed-out view does.
                        if (!phone.find(arg).isEnabled()) {
                            System.out.println("(greyed out: '" + arg + "' takes no taps)");
                        }
                        phone.tap(arg);
                        break;
                    case "drawer":
                        phone.drawer(arg);
                        break;
                    case "type":
                        // "type name = Ann Lee" gives the target "name" and the text "Ann Lee";
                        // without "=" the whole argument becomes the target and the typed text is
                        // empty.
                        String[] parts = arg.split("\\s*=\\s*", 2);
                        phone.type(parts[0], parts.length > 1 ? parts[1] : "");
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "menu":
                        phone.menu(arg);
                        break;
                    case "wait":
                        phone.settle();
                        break;
                    case "png":
                        phone.png(new File(arg));
                        System.out.println("saved " + arg);
                        break;
                    case "open":
                        phone.open(arg);
                        break;
                    case "pick":
                        phone.pick(new File(arg));
                        break;
                    case "scan":
                        phone.scan(arg);
                        break;
                    case "network":
                        // Any argument other than "up" counts as down.
                        phone.network(arg.equals("up")).settle();
                        break;
                    case "push":
                        phone.push(arg);
                        break;
                    case "notification":
                        // tapped in the status bar: the system starts its intent
                        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                            if (arg.equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                                phone.activity().startActivity(shadowOf(shown.contentIntent).getSavedIntent());
                            }
                        }
                        phone.settle();
                        break;
                    case "beacon":
                        // the radio's ranging result, as the beacon library hands it to the app
                        String[] ids = arg.split("\\s+");
                        beacons.didRangeBeaconsInRegion(Collections.singletonList(new Beacon.Builder().setId1(ids[0])
                                .setId2(ids[1]).setId3(ids[2]).setRssi(-60).setTxPower(-59).build()), new Region("event", null, null, null));
                        phone.settle();
                        break;
                    case "screen":
                    case "":
                        break;
                    default:
                        System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                // Walks to the innermost cause. For example, an IllegalStateException wrapping an
                // IOException prints the outer message plus the IOException and its first stack
                // frame.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("! " + e.getMessage() + (cause == e ? "" : " (" + cause + " at " + cause.getStackTrace()[0] + ")"));
            }
            System.out.println(phone.screen());
            if (phone.activity() == null) {
                return; // back out of the app: it has closed
            }
            // Lists every notification still posted, so one stays listed after each command until
            // it is removed.
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                System.out.println("  [notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + shown.extras.getString(Notification.EXTRA_TEXT) + "]");
            }
        }
    }
}
