/*
 * Background task that, for each user id it is given, adds or removes a row under the current
 * user's following URI, sets the followed flag on that user's row to the action and notifies three
 * URIs. Nothing is done when there is no signed-in user, null ids are skipped, and an error on one
 * id is logged and the loop goes on with the next.
 */
package me.welretor.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import me.welretor.StateManager;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Writes a follow (or unfollow) of the current user into the connections, so the
 * followers / following lists and the profile show it
 */
public class ConnectionsUpdateProviderTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = Utils.getLoggerTag(ConnectionsUpdateProviderTask.class);

    private final Context mContext;
    private final boolean mIsFollowAction;

    public ConnectionsUpdateProviderTask(Context context, boolean isFollowAction) {
        // Keeps the application context when there is one, so the running task does not hold on to
        // the calling activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIsFollowAction = isFollowAction;
    }

    @Override
    protected Void doInBackground(String... userIds) {
        String currentUserId = StateManager.getUserId(mContext);
        // No signed-in user: there is no following list to change, so nothing is written.
        if (currentUserId == null) {
            return null;
        }
        ContentResolver resolver = mContext.getContentResolver();
        for (String followedUserId : userIds) {
            if (followedUserId == null) {
                continue;
            }
            try {
                if (mIsFollowAction) {
                    resolver.insert(UserTable.buildUserFollowingUri(currentUserId),
                            User.getContentValuesForConnection(followedUserId, currentUserId));
                } else {
                    // An unfollow deletes the row whose connection_user_id is the followed user,
                    // within the current user's following URI.
                    resolver.delete(UserTable.buildUserFollowingUri(currentUserId), "connection_user_id = ?",
                            new String[]{followedUserId});
                }
                ContentValues cv = new ContentValues();
                // The flag gets the same value as the action: true for a follow, false for an
                // unfollow.
                cv.put(UserTable.UserColumns.IS_FOLLOWED_BY_CURRENT_USER, mIsFollowAction);
                resolver.update(UserTable.buildGetByUserId(followedUserId), cv, null, null);

                // Observers of the current user's following list, the followed user's followers
                // list and the followed user's own row are told to reload.
                resolver.notifyChange(UserTable.buildUserFollowingUri(currentUserId), null);
                resolver.notifyChange(UserTable.buildUserFollowedByUri(followedUserId), null);
                resolver.notifyChange(UserTable.buildGetByUserId(followedUserId), null);
            } catch (Exception e) {
                DDLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }
}
