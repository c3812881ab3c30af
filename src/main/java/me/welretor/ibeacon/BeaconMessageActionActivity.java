/*
 * Opens from a beacon message's notification and carries its state only through intent extras.
 * createIntent stores the action link, the message id and the tracked beacon, as Gson JSON.
 * onCreate reads these back, records an "opened" metric, cancels the notification whose id is the
 * numeric message id, and starts the route's intent when one resolves. It then finishes without
 * ever setting a layout.
 */
package me.welretor.ibeacon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Opened by the tap on a beacon message's notification: the tap is tracked, the notification removed and the
 * message's action link (a dd:// route or a web address) opened.
 */
public class BeaconMessageActionActivity extends Activity {

    public static final String EXTRA_ACTION_LINK = "beaconActionLink";
    public static final String EXTRA_MESSAGE_ID = "beaconMessageId";
    public static final String EXTRA_TRACKED_BEACON = "trackedBeacon";

    /**
     * The same parser writes the beacon extra in createIntent and reads it in readTrackedBeacon,
     * so the JSON round-trips between them.
     */
    private static final Gson GSON = Utils.createGsonParser();

    public static Intent createIntent(Context context, String actionLink, String beaconMessageId,
                                      TrackerHelper.TrackedBeacon trackedBeacon) {
        Intent intent = new Intent(context, BeaconMessageActionActivity.class);
        intent.putExtra(EXTRA_ACTION_LINK, actionLink);
        intent.putExtra(EXTRA_MESSAGE_ID, beaconMessageId);
        // When the beacon is null the extra is left out, and readTrackedBeacon then returns null.
        if (trackedBeacon != null) {
            intent.putExtra(EXTRA_TRACKED_BEACON, GSON.toJson(trackedBeacon));
        }
        // Needed because this intent may be started from a non-activity context, such as a
        // notification built by a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String actionLink = getIntent().getStringExtra(EXTRA_ACTION_LINK);
        String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
        TrackerHelper.TrackedBeacon trackedBeacon = readTrackedBeacon();

        // Tracking and notification removal run before the link is checked, so they happen even
        // when the link is blank or cannot be resolved.
        trackNotificationOpened(messageId, trackedBeacon);
        removeNotification(messageId);

        if (StringUtils.isNotBlank(actionLink)) {
            // A null intent means the route could not be turned into an intent; the link is only
            // logged and nothing is started.
            Intent intent = RouteHelper.getIntentFromRoute(actionLink, this, null);
            if (intent != null) {
                startActivity(intent);
            } else {
                DDLog.w(DDLog.DEFAULT_TAG, "Beacon message link cannot be opened: " + actionLink);
            }
        }
        // finish is reached on every path, so the activity never stays in the back stack.
        finish();
    }

    private TrackerHelper.TrackedBeacon readTrackedBeacon() {
        String json = getIntent().getStringExtra(EXTRA_TRACKED_BEACON);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // Malformed JSON makes Gson throw a RuntimeException (JsonSyntaxException). That is caught
        // here, and the open is then tracked with a null beacon.
        try {
            return GSON.fromJson(json, TrackerHelper.TrackedBeacon.class);
        } catch (RuntimeException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return null;
        }
    }

    private void removeNotification(String messageId) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // For example, message id "42" cancels notification 42, which has no tag. A null or
            // non-numeric id throws NumberFormatException, which is logged, and the notification
            // stays.
            notificationManager.cancel(Integer.parseInt(messageId));
        } catch (NumberFormatException e) {
            DDLog.e(DDLog.DEFAULT_TAG, "Bad beacon message id " + messageId, e);
        }
    }

    private void trackNotificationOpened(String messageId, TrackerHelper.TrackedBeacon trackedBeacon) {
        // The beacon object, which may be null, goes into the metadata as is, next to the message
        // id and the fixed "opened" state and "local" source.
        MetricBuilder.create()
                .setMetricType("notification")
                .setIdentifier("beacon")
                .addMetadata("MessageId", messageId)
                .addMetadata("Beacon", trackedBeacon)
                .addMetadata("State", "opened")
                .addMetadata("Source", "local")
                .track();
    }
}
