/*
 * Deletes a check-in from the local feed cache in the background: first the activity row by its
 * id, then its activity group, whose id falls back to the activity id when none is given.
 * Afterwards it notifies observers of both tables and posts events on the EventBus, so open feed
 * screens reload their cursors.
 */
package me.welretor.tasks;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.util.Date;

import de.greenrobot.event.EventBus;

import me.welretor.WelreTorApplication;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;
import me.welretor.views.activityfeed.ActivityGroupModifiedEvent;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes a deleted check-in from the feed: the activity and the activity group that held it
 */
public class DeleteActivityFeedItemAndGroupTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = Utils.getLoggerTag(DeleteActivityFeedItemAndGroupTask.class);

    private final String mActivityId;
    private final String mActivityGroupId;

    public DeleteActivityFeedItemAndGroupTask(String activityId, String activityGroupId) {
        mActivityId = activityId;
        mActivityGroupId = activityGroupId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ContentResolver resolver = WelreTorApplication.getInstance().getContentResolver();
            if (StringUtils.isNotBlank(mActivityId)) {
                resolver.delete(ActivityTable.buildbyActivityId(mActivityId), null, null);
            }
            // The group id falls back to the activity id; e.g. ("a1", null) deletes group "a1".
            // When both ids are blank, nothing is deleted, but the notifications below still fire.
            String groupId = StringUtils.isNotBlank(mActivityGroupId) ? mActivityGroupId : mActivityId;
            if (StringUtils.isNotBlank(groupId)) {
                resolver.delete(ActivityGroupTable.buildbyActivityGroupId(groupId), null, null);
                EventBus.getDefault().post(new ActivityGroupModifiedEvent(groupId));
            }
            // Runs after the deletes, so loaders on either table requery against the new contents,
            // even when nothing was removed.
            resolver.notifyChange(ActivityGroupTable.CONTENT_URI, null);
            resolver.notifyChange(ActivityTable.CONTENT_URI, null);
            EventBus.getDefault().post(new ActivityItemCursorDataChangedEvent(new Date()));
        } catch (Exception e) {
            // Every failure is only logged; the task returns null either way and has no
            // onPostExecute.
            DDLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }
}
