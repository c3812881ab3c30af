/*
 * An AsyncTask that saves one activity feed item in the background and then announces the change.
 * It posts an ActivityGroupModifiedEvent for the item's group, then an
 * ActivityItemCursorDataChangedEvent stamped with the current time, and notifies observers of the
 * activity group content URI. The result is true only when every step ran without an exception.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;

import de.greenrobot.event.EventBus;

import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.image.Utils;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.util.DDLog;

/**
 * Stores a changed activity (its likes or comments) and refreshes the feed group that shows it
 */
public class UpdateActivityFeedItemTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = Utils.getLoggerTag(UpdateActivityFeedItemTask.class);

    private final Context mContext;
    private final ActivityFeedItem mActivityFeedItem;

    public UpdateActivityFeedItemTask(Context context, ActivityFeedItem activityFeedItem) {
        // Keeps the application context when there is one, so the task holds no activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mActivityFeedItem = activityFeedItem;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mActivityFeedItem == null) {
            // A null item yields false, with no save and no events.
            return false;
        }
        try {
            mActivityFeedItem.save(mContext);
            // The group event goes first, so subscribers know which group changed before the dated
            // data event arrives.
            EventBus.getDefault().post(new ActivityGroupModifiedEvent(mActivityFeedItem.getActivityGroupId()));
            EventBus.getDefault().post(new ActivityItemCursorDataChangedEvent(new Date()));
            mContext.getContentResolver().notifyChange(ActivityGroupTable.CONTENT_URI, null);
            return true;
        } catch (Exception e) {
            // Any failure, including one in save, is logged and yields false; the steps after the
            // failing one are not run.
            DDLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
