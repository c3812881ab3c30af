package me.welretor.eenynow;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.ui.util.PushNotificationHelper;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles a push message that {@link GcmBroadcastReceiver} received from GCM: the message's payload (JSON of
 * {@link me.welretor.model.Payload}) is posted as a notification, and the user's data is synced so the notification
 * list shows the new notification.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    /**
     * GCM's extra naming the kind of message; absent (or "gcm") for a message sent by the server.
     */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /**
     * Data keys that can carry the payload JSON.
     */
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_MESSAGE = "message";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null intent or empty extras means there is nothing to handle.
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null && !extras.isEmpty()) {
                String messageType = extras.getString(EXTRA_MESSAGE_TYPE);
                // GCM's other message types, such as deleted-message or send-error notices, carry
                // no payload and are only logged.
                if (messageType == null || MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    handleMessage(extras);
                } else {
                    DDLog.i(TAG, "Ignored GCM message of type " + messageType);
                }
            }
        } finally {
            // This releases the wake lock the receiver took, even when handling throws. Without it
            // the device would stay awake.
            if (intent != null) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    private void handleMessage(Bundle extras) {
        // The payload is looked for under "payload" first, then under "message".
        String payload = extras.getString(EXTRA_PAYLOAD);
        if (StringUtils.isBlank(payload)) {
            payload = extras.getString(EXTRA_MESSAGE);
        }
        if (StringUtils.isBlank(payload)) {
            DDLog.w(TAG, "GCM message without payload");
            return;
        }
        DDLog.d(TAG, "Received: " + payload);
        PushNotificationHelper pushNotificationHelper = new PushNotificationHelper(this, payload);
        pushNotificationHelper.showNotification();

        // new notifications arrive with the user dump (it does nothing when nobody is signed in)
        UserDumpFetcher.fetchDump(null, true);
    }
}
