/*
 * Schedules and cancels agenda reminder alarms on the IntentService worker thread. The bulk
 * actions load the listed favorite item ids from the content provider and handle every returned
 * row. The single actions handle one item passed in the intent. Each alarm targets
 * AgendaAlarmReceiver ten minutes before the item starts and is keyed by the item's numeric id, so
 * cancelling can rebuild a matching PendingIntent. Creating is gated by a cloud config setting and
 * a user preference; cancelling is not.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.events.AgendaAlarmEvents;
import me.welretor.model.Item;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

/**
 * Schedules and cancels the alarms for the user's agenda items.
 */
public class AgendaAlarmService extends IntentService {

    public static final String CREATE = "CREATE";
    public static final String CREATE_SINGLE = "CREATESINGLE";
    public static final String CANCEL = "CANCEL";
    public static final String CANCEL_SINGLE = "CANCELSINGLE";
    public static final String ITEM_EXTRA = "BUSINESS";
    public static final String FAVORITE_ID_EXTRA = "favorite_id";
    /**
     * 600,000 ms before the start date, so an item starting at 10:00 fires at 9:50.
     */
    private static final long TIME_BEFORE_NOTIFICATION = 1000 * 60 * 10;//10min

    private AlarmManager mAlarmManager;

    public AgendaAlarmService() {
        super("AgendaAlarmService");
    }

    /**
     * Used for CREATE_SINGLE and CANCEL_SINGLE; the item travels as a Serializable extra.
     */
    public static Intent createIntent(Context context, Item item, String action) {
        Intent pendingIntent = new Intent(context, AgendaAlarmService.class);
        pendingIntent.setAction(action);
        pendingIntent.putExtra(ITEM_EXTRA, item);
        return pendingIntent;
    }

    /**
     * Used for the bulk actions; snapshots the cached favorite item ids into the intent. When the
     * cache instance is null no ids are added, so the service sees an empty list and does nothing.
     */
    public static Intent createIntent(Context context,String action){
        Intent intent = new Intent(context,AgendaAlarmService.class);
        intent.setAction(action);
        if(UserContextCacheImpl.getInstance()!=null){
            ArrayList<String> favoriteids = (ArrayList<String>) UserContextCacheImpl.getInstance().getFavoriteItemIds();
            intent.putStringArrayListExtra(FAVORITE_ID_EXTRA, favoriteids);
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched for each intent, before any execute method uses it.
        this.mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String action = intent.getAction();
        Item item = null;
        ArrayList<String> favids = new ArrayList<>();
        if (intent.getExtras() != null) {
            if(intent.getExtras().get(ITEM_EXTRA) != null){
                item = (Item) intent.getExtras().get(ITEM_EXTRA);
            }
            if(intent.getExtras().get(FAVORITE_ID_EXTRA) != null){
                favids = intent.getExtras().getStringArrayList(FAVORITE_ID_EXTRA);
            }
        }

        // Only the create actions depend on this setting, so cancelling still clears alarms after
        // notifications are disabled in the cloud config.
        Boolean notificationsEnabled = CloudConfigFileManager.isSettingEnabled(getApplicationContext(), CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED);

        if (CREATE.equals(action) && notificationsEnabled) {
            executeCreate(favids);
        } else if (CREATE_SINGLE.equals(action) && notificationsEnabled) {
            executeCreateSingle(item);
        } else if(CANCEL.equals(action)){
            executeCancel(favids);
        } else if (CANCEL_SINGLE.equals(action)) {
            executeCancelSingle(item);
        }
    }

    /**
     * Each cursor row becomes an Item and is scheduled. An exception stops the loop and is logged,
     * and the cursor is still closed.
     */
    private void executeCreate(ArrayList<String> list) {
        Cursor c = null;
        try {
            c = getAllAgendaItemsCursor(list);
            if (c != null && c.moveToFirst()) {
                do {
                    Item location = new Item(c, false);
                    setAlarmFromBusiness(location);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void executeCreateSingle(Item item) {
        setAlarmFromBusiness(item);
    }

    private void executeCancel(ArrayList<String> list) {
        Cursor c = null;
        try {
            c = getAllAgendaItemsCursor(list);
            if (c != null && c.moveToFirst()) {
                do {
                    Item item = new Item(c, false);
                    cancelAlarmFromBusiness(item);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Posted after every bulk cancel, even when no rows were found or the query failed.
        EventBus.getDefault().post(new AgendaAlarmEvents.AgendaAlarmCanceledEvent());
    }

    private void executeCancelSingle(Item item) {
        cancelAlarmFromBusiness(item);
    }

    private void setAlarmFromBusiness(Item item) {
        if (StateManager.isAgendaNotificationEnabled(getApplicationContext()) && businessIsValid(item)) {
            // Only the start date is checked. An item starting within the next ten minutes gets a
            // trigger time that has already passed, which AlarmManager delivers right away.
            // Setting again for the same item replaces the earlier alarm, because the
            // PendingIntent matches.
            if (!DateUtils.isInPast(item.getStartDate())) {
                long notificationMillis = item.getStartDate().getTime();
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, notificationMillis - TIME_BEFORE_NOTIFICATION, createPendingIntentFromBusiness(item));
            }
        }
    }

    private void cancelAlarmFromBusiness(Item item) {
        if (businessIsValid(item)) {
            // Cancel finds the alarm because the rebuilt PendingIntent has the same component,
            // action and request code. It also removes any notification already shown for the
            // item.
            mAlarmManager.cancel(createPendingIntentFromBusiness(item));
            removeNotification(Integer.parseInt(item.getId()));
        }
    }

    private void removeNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    @Nullable
    private Cursor getAllAgendaItemsCursor(@NonNull List<String> mFavoriteItemIds) {
        Cursor c = null;
        try {
            // An empty id list skips the query and returns null. A failing query is logged and
            // also returns null, which callers treat as no rows.
            if(!mFavoriteItemIds.isEmpty()){
                // Rows without a start date sort last, then rows are ordered by start date, end
                // date and name using localized collation.
                c = getContentResolver().query(
                        ItemTable.buildAgendaItemListUri(mFavoriteItemIds), UtilCursor.IItemsQuery.PROJECTION, null, null,
                        "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED");
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }

        return c;
    }

    private PendingIntent createPendingIntentFromBusiness(Item item) {
        Intent notificationIntent = new Intent(this, AgendaAlarmReceiver.class);
        long notificationMillis = item.getStartDate().getTime();
        // Using the item id as the action makes each item's intent distinct, and parsing it as the
        // request code requires a numeric id. The time extra is the start time rather than the
        // trigger time, so the notification shows when the item begins.
        notificationIntent.setAction(item.getId());
        notificationIntent.putExtra(AgendaAlarmReceiver.ALARM_KEY_BUSINESS, item );
        notificationIntent.putExtra(AgendaAlarmReceiver.ALARM_KEY_TIME, notificationMillis);
        return PendingIntent.getBroadcast(this, Integer.parseInt(item.getId()), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean businessIsValid(Item item) {
        // Items without a start date are never scheduled or cancelled.
        return item != null && item.getStartDate() != null;
    }

}
