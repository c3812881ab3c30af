/*
 * Posts local notifications for ranged beacons. A beacon with a message gets a notification that
 * opens BeaconMessageActionActivity and a "scheduled" metric. A beacon without one has its item
 * title looked up off the main thread, then gets a headcount notification that opens the item.
 * Notification ids are parsed from the message id or item id, so posting the same id again
 * replaces the earlier notification.
 */
package me.welretor.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.BeaconMessage;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class BeaconNotificationManager
{
    private Context mContext;

    BeaconNotificationManager(Context context)
    {
        mContext = context;
    }

    /**
     * A null message selects the headcount path, and only the message path records a metric, so
     * headcount notifications are never tracked here.
     */
    protected void handleBeaconNotification(DDBeacon ddBeacon, BeaconMessage beaconMsg)
    {
        if (beaconMsg != null)
        {
            showMessageNotification(ddBeacon, beaconMsg);

            trackNotification(ddBeacon, beaconMsg, "scheduled");
        }
        else
        {
            showHeadcountNotification(ddBeacon);
        }
    }

    /**
     * The message id doubles as the notification id. A message with id "42" posts notification 42,
     * and a later message with the same id overwrites it.
     */
    private void showMessageNotification(DDBeacon beacon, BeaconMessage beaconMessage)
    {
        Intent intent = BeaconMessageActionActivity.createIntent(mContext, beaconMessage.getActionButtonLink(), beaconMessage.getId(), beacon
                .getBeaconTrackingObject());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(beaconMessage.getTitle())
                .setColor(UIUtils.getPrimaryColor(mContext))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                .setSmallIcon(R.drawable.notifications_icon)
                .setContentIntent(PendingIntent.getActivity(mContext, beacon.hashCode(), intent,
                        PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beaconMessage.getBody()));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // A non-numeric or null id makes parseInt throw NumberFormatException. It is logged here,
        // so that message is silently not shown.
        try
        {
            int beaconMessageId = Integer.parseInt(beaconMessage.getId());

            notificationManager.notify(beaconMessageId, builder.build());
        }
        catch (Exception e)
        {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    /**
     * Resolves an item id to its title in doInBackground and posts the headcount notification from
     * onPostExecute on the main thread. itemId is stored so the second step can reuse it.
     */
    private class GetItemNameTask extends AsyncTask<String, String, String>
    {
        private String itemId;

        @Override
        protected String doInBackground(String... params)
        {
            itemId = params[0];

            // Queries the single item row with the shared item-list projection.
            Cursor cursor = mContext.getContentResolver().query(ItemTable.buildItemUri(itemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);

            if (cursor.moveToFirst())
            {
                // Column 4 of IItemsQuery.PROJECTION is read as the title. Changing that
                // projection's order changes what appears in the notification.
                String title = cursor.getString(4);

                cursor.close();

                return title;
            }

            // No matching row yields null, which onPostExecute treats as "show nothing".
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(String itemName)
        {
            super.onPostExecute(itemName);

            if (itemName != null)
            {
                createAndShowHeadcountNotification(itemId, itemName);
            }
        }
    }

    /**
     * The item id is used both as the intent target and, via parseInt, as the notification id.
     * Item "17" therefore always reuses notification 17.
     */
    private void createAndShowHeadcountNotification(String itemId, String itemName)
    {
        Intent intent = ShowupAndShowItemActionActivity.createIntent(mContext, itemId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(UIUtils.getPrimaryColor(mContext))
                .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                .setContentTitle(mContext.getString(R.string.beacon_notification_title))
                .setContentText(mContext.getString(R.string.beacon_notification_content, itemName))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.notifications_icon);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int itemNotificationId = Integer.parseInt(itemId);

        mNotificationManager.notify(itemNotificationId, builder.build());
    }

    /**
     * Returns immediately; the notification appears later, and only if the item lookup finds a
     * title.
     */
    protected void showHeadcountNotification(DDBeacon beacon)
    {
        String itemId = beacon.getBeaconItemId();
        GetItemNameTask task = new GetItemNameTask();
        task.execute(itemId);
    }

    /**
     * Builds one "notification"/"beacon" metric with the message id, message type, beacon tracking
     * object, the given state and a fixed "local" source.
     */
    private void trackNotification(DDBeacon ddBeacon, BeaconMessage beaconMsg, String state)
    {
        MetricBuilder.create()
                .setMetricType("notification")
                .setIdentifier("beacon")
                .addMetadata("MessageId", beaconMsg.getId())
                .addMetadata("Type", beaconMsg.getTypeString())
                .addMetadata("Beacon", ddBeacon.getBeaconTrackingObject())
                .addMetadata("State", state)
                .addMetadata("Source", "local")
                .track();
    }
}
