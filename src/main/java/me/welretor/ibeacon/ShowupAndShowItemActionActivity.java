/*
 * Opened from a beacon notification, this screen has no UI of its own. It reads the item id from
 * the intent and, when launched from the notification pane, records a click metric. It then posts
 * a showup to the server, opens the item screen, cancels the notification whose id is the item id
 * parsed as an int, and finishes at once.
 */
package me.welretor.ibeacon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Showup;

public class ShowupAndShowItemActionActivity extends Activity {

    public static final String ITEM_ID = "notificationitemid";
    public static final String FROM_NOTIFICATION_PANE = "fromnotificationpane";



    /**
     * Variant used when the click should be tracked as coming from the notification pane.
     */
    public static Intent createIntent(Context context, String notificationItemIdString, boolean fromNotificationpane){
        Intent i = new Intent(context, ShowupAndShowItemActionActivity.class);
        i.putExtra(ITEM_ID, notificationItemIdString);
        i.putExtra(FROM_NOTIFICATION_PANE, fromNotificationpane);
        return i;
    }

    /**
     * Leaves out the pane flag, so onCreate reads it as false and records no metric.
     */
    public static Intent createIntent(Context context, String notificationItemIdString){
        Intent i = new Intent(context, ShowupAndShowItemActionActivity.class);
        i.putExtra(ITEM_ID, notificationItemIdString);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();

        if(extras != null) {
            final String itemId = extras.getString(ITEM_ID);
            // The item id must be a decimal string; a missing or non-numeric id makes parseInt
            // throw NumberFormatException.
            int notificationItemIdInt = Integer.parseInt(itemId);
            if(getIntent().getExtras().getBoolean(FROM_NOTIFICATION_PANE)){
                trackUpcomingSessionClick(notificationItemIdInt);
            }
            // Asynchronous; the cache stores the showup only when the response handler runs, and
            // this activity finishes without waiting for it.
            ServerApi.createShowup(itemId, new NetworkRequestCallBack<Showup>() {
                @Override
                protected void handleResponse(ApiResponse<Showup> response) {
                    UserContextCacheImpl.getInstance().storeShowup(itemId);
                }
            });
            startActivity(RouteHelper.getIntentFromRoute("dd://item/" + itemId, this, null));
            // Works because the notification was posted with the item id as its notification id.
            removeNotification(notificationItemIdInt);
        }
        // Runs even without extras, so the activity always closes after one pass.
        finish();
    }

    private void removeNotification(int notificationId){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    private void trackUpcomingSessionClick(int notificationItemId){
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("upcomingSessionsNotificationButton")
                .addMetadata("ItemId", notificationItemId)
                .addMetadata("Type", "statusUpdate")
                .track();
    }

}
