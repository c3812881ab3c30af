/*
 * Starts a sync of the logged-in user's dump from the server when the timer says it is due or a
 * sync is forced. A new SyncStatusUpdaterFragment holds the optional callback, and its receiver is
 * handed to ServerApi so the fragment gets the server result.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class UserDumpFetcher {

    public static final String TAG = LogUtils.getTag(UserDumpFetcher.class);

    /**
     * Default entry point: the timer alone decides whether a sync runs.
     */
    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        fetchDump(callback,false /* forceSync */);
    }

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback, boolean forceSync) {
        Context context = WelreTorApplication.getInstance();
        // Forcing skips the timer check but not the login check; in both skipped cases the only
        // effect is a debug log line.
        if (ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_DUMP) || forceSync) {
            if (StateManager.isLoggedIn(context)) {
                String eid = StateManager.getUserId(context);
                SyncStatusUpdaterFragment syncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
                // A null callback is allowed; the fragment is still created because its receiver
                // is needed for the request.
                if (callback != null) {
                    syncStatusUpdaterFragment.setCallback(callback);
                }

                ServerApi.getUserDump(eid, syncStatusUpdaterFragment.getReceiver());
            } else {
                DDLog.d(TAG, "user is not logged in. Invalid operation");
            }
        } else {
            DDLog.d(TAG, "Skipping syncing now");
        }

    }
}
