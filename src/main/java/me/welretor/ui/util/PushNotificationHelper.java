/*
 * Turns a JSON push payload into a system notification. The constructor parses the payload, runs
 * side effects for the notification's type, then builds the notification through
 * buildNotificationBuilder, which also attaches the tap intent through viewAction. notifyComment
 * and notifyLike can add actions afterwards. showNotification posts whatever the builder holds.
 * Every builder step checks or assumes a parsed payload, and showNotification does nothing when
 * the payload is null.
 */
package me.welretor.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.image.Utils;
import me.welretor.model.Payload;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.CheckinCommentsFragment;
import me.welretor.ui.OnboardingFlowActivity;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationHelper {

    private static final int NOTIFY_ME_ID = 2601;
    private static final int GOD_NOTIFY_ME_ID = 2602;

    private Context mContext;
    /**
     * Set by viewAction and read by commentAction, so a comment action carries the converted
     * activity id whenever viewAction took the checkin branch.
     */
    private String mCheckinId;
    private Payload mPayload;
    private NotificationCompat.Builder mBuilder;

    public PushNotificationHelper(Context context, String payLoad) {
        mContext = context;
        Gson gson = Utils.createGsonParser();
        mPayload = gson.fromJson(payLoad, new TypeToken<Payload>() {}.getType());

        // Runs before the builder exists, so the waitlist sync and metric fire even if the
        // notification is never shown.
        handleProcessingForNotificationType();

        buildNotificationBuilder();
    }

    public NotificationCompat.Builder getmBuilder() {
        return mBuilder;
    }

    public void buildNotificationBuilder() {
        mBuilder = new NotificationCompat.Builder(mContext);
        if (mPayload != null) {
            String details = mPayload.getDetails();
            String contentString = mPayload.getAps();
            // Only the expanded big-text view shows the details; the collapsed content text below
            // stays the bare aps string.
            if(StringUtils.isNotBlank(details)){
                contentString += "\n" + details;
            }
            mBuilder
                    .setContentTitle(mPayload.getTitle() == null ? mContext.getString(R.string.app_name) : mPayload.getTitle())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                    .setSmallIcon(getIconForPushMessage())
                    .setColor(UIUtils.getPrimaryColor(mContext))
                    .setContentText(mPayload.getAps())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentString));

            viewAction();
        }
    }

    /**
     * commentAction runs first with the mCheckinId left by the constructor's viewAction, then
     * viewAction rebuilds the content intent.
     */
    public void notifyComment() {
        commentAction();
        viewAction();
    }

    public void notifyLike() {
        viewAction();
    }

    public void showNotification() {

        if (mPayload == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)
        mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two fixed ids give broadcast notifications and checkin notifications separate slots.
        // A new notification of the same kind replaces the one already shown.
        if(isGodNotification()){
            notificationManager.notify(GOD_NOTIFY_ME_ID, mBuilder.build());
        }else{
            notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
        }
    }

    private @DrawableRes int getIconForPushMessage() {
        // Checks the title in a fixed order. "Mention Alert" and "Update Alert" get the follow
        // icon, "Like Alert" gets the like icon and "Comment Alert" gets the comment icon. Any
        // other title gets the god icon when the checkin id is 0, otherwise the default icon.
        return !TextUtils.equals("Mention Alert", mPayload.getTitle()) && !TextUtils.equals("Update Alert", mPayload.getTitle()) ?
                TextUtils.equals("Like Alert", mPayload.getTitle()) ? R.drawable.ic_stat_like :
                        TextUtils.equals("Comment Alert", mPayload.getTitle()) ? R.drawable.ic_stat_comment :
                                (isGodNotification() ? R.drawable.ic_stat_godnotification : R.drawable.notifications_icon) :
                R.drawable.ic_stat_follow_checkin;
    }

    // Notifications without a checkin id are treated as broadcast ("god") notifications.
    private boolean isGodNotification(){
        return mPayload.getCheckinId() == 0;
    }

    private void viewAction() {
        Intent intent = null;
        mCheckinId = "" + String.valueOf(mPayload.getCheckinId());
        // A route takes priority. The checkin id is used only when there is no route or
        // RouteHelper yields no intent.
        if (StringUtils.isNotBlank(mPayload.getRoute())) {
            intent = RouteHelper.getIntentFromRoute(mPayload.getRoute(), mContext, null);
        }
        if (intent == null) {
            if ("0".equals(mCheckinId)) {
                intent = OnboardingFlowActivity.createIntent(mContext);
            } else {
                // Overwrites the raw id with the activity id, so later comment actions open the
                // same item as the content intent.
                mCheckinId = ActivityFeedItem.createActivityIdFromCheckinId(mCheckinId);
                intent = CheckinCommentsFragment.createIntent(mContext, mCheckinId, null);
                commentAction();
            }
        }
        // Request code 0 keeps this PendingIntent distinct from the comment action's code 1, so
        // one does not replace the other.
        PendingIntent pI = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.setContentIntent(pI);
    }

    private void commentAction() {
        Intent intent = CheckinCommentsFragment.createIntent(mContext, mCheckinId, null, true, NOTIFY_ME_ID);
        PendingIntent pI = PendingIntent.getActivity(mContext.getApplicationContext(), 1, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.addAction(R.drawable.comment, "Comment", pI);
    }

    // Waitlist notifications refresh the user dump and log a checkpoint.
    private void handleProcessingForNotificationType() {
        if (mPayload != null) {
            if (mPayload.getPushNotificationType() == 4) {
                doUserSync(true);
                trackWaitlistCheckpoint();
            }
        }
    }

    private void doUserSync(boolean forceSync) {
        UserDumpFetcher.fetchDump(null, forceSync);
    }

    private void trackWaitlistCheckpoint() {
        if (mPayload.getRoute() != null) {
            String[] routeParts = mPayload.getRoute().split("/");
            // Takes the last path segment as the item id. For example, the route "items/42" gives
            // "42". A route of "/" splits into an empty array and logs nothing.
            if (routeParts.length > 0) {
                String itemId = routeParts[routeParts.length - 1];
                MetricBuilder.create()
                        .setMetricType("checkpoint")
                        .setIdentifier("waitListSessionAdded")
                        .addMetadata("ItemId", itemId)
                        .track();
            }
        }
    }
}
