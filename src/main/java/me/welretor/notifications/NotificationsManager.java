package me.welretor.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * The user's notifications as the screens see them: how many are unread, and marking one or all of them read
 * (locally at once, on the server in the background). Each change of the unread count is posted on the EventBus as a
 * sticky {@link NotificationCountUpdateEvent}.
 */
public class NotificationsManager {

    private static final String TAG = Utils.getLoggerTag(NotificationsManager.class);

    private final Context mContext;

    public NotificationsManager(Context context) {
        // The application context, so a manager kept past a screen does not keep that Activity
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Counts the unread notifications in the background and posts the count.
     */
    public void getNotificationCount() {
        // A null id with all false makes markRead do nothing, so this task only counts.
        new NotificationTask(null, false).execute();
    }

    /**
     * Marks the notification read here and on the server, then posts the new count.
     */
    public void markNotificationAsRead(String notificationId) {
        // The local write runs in the background, and the server request is sent at once. Neither
        // waits for the other or depends on its outcome.
        new NotificationTask(notificationId, false).execute();
        ServerApi.markNotificationRead(notificationId);
    }

    /**
     * Marks every notification read here and on the server, then posts the new count (0).
     */
    public void markAllNotificationAsRead() {
        new NotificationTask(null, true).execute();
        ServerApi.markAllNotificationsRead();
    }

    /**
     * @return the number of unread notifications in the local store
     */
    int countUnread() {
        Cursor cursor = null;
        try {
            // The first column of the count Uri's single row holds the count.
            cursor = mContext.getContentResolver().query(NotificationsTable.buildNotificationCountUri(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            DDLog.e(TAG, "Cannot count the notifications", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A missing cursor, an empty result or a failed query all read as 0 unread.
        return 0;
    }

    /**
     * Marks a notification read by setting IS_HIDDEN to 1. all wins over the id, and a null id
     * without all changes nothing.
     */
    void markRead(String notificationId, boolean all) {
        ContentValues values = new ContentValues();
        values.put(NotificationsTable.NotificationsColumns.IS_HIDDEN, 1);
        if (all) {
            mContext.getContentResolver().update(NotificationsTable.CONTENT_URI, values, null, null);
        } else if (notificationId != null) {
            mContext.getContentResolver().update(NotificationsTable.buildNotificationForIdUri(notificationId), values, null, null);
        }
    }

    private class NotificationTask extends AsyncTask<Void, Void, Integer> {

        private final String mNotificationId;
        private final boolean mAll;

        NotificationTask(String notificationId, boolean all) {
            mNotificationId = notificationId;
            mAll = all;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                markRead(mNotificationId, mAll);
            } catch (RuntimeException e) {
                DDLog.e(TAG, "Cannot mark notifications read", e);
            }
            return countUnread();
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Sticky, so a screen that registers later still gets the last count. This runs on the
            // main thread.
            EventBus.getDefault().postSticky(new NotificationCountUpdateEvent(count));
        }
    }
}
