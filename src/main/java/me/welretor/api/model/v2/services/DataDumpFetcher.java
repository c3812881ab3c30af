/*
 * Starts the event data sync unless the stored data is still recent. fetchDump asks ApiTimer
 * whether the data dump's interval has passed, or takes a forced sync, and then checks sign-in. It
 * hands the server call to a new SyncStatusUpdaterFragment, whose receiver gets the answer. The
 * optional callback hears from each branch: success at once when the sync is skipped, and an error
 * bundle when nobody is signed in.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;
import android.os.Bundle;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.image.Utils;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.DDLog;

/**
 * Fetches the event's data (admin/datasync: lists, items, filters, surveys, polls, booths ...) into the database
 */
public class DataDumpFetcher {

    public static final String TAG = Utils.getLoggerTag(DataDumpFetcher.class);

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        fetchDump(callback, false /* forceSync */);
    }

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback, boolean forceSync) {
        Context context = WelreTorApplication.getInstance();
        // Forcing skips only the timer and not the sign-in check. Because shouldUpdate sits on the
        // left of the OR, the stored sync time is read even when forceSync is true.
        if (ApiTimer.shouldUpdate(ApiTimer.TimedApi.DATA_DUMP) || forceSync) {
            if (StateManager.isLoggedIn(context)) {
                SyncStatusUpdaterFragment syncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
                if (callback != null) {
                    syncStatusUpdaterFragment.setCallback(callback);
                }
                // Success or failure of the dump reaches the callback through the fragment it was
                // given to, not through code in this method.
                ServerApi.getDataDump(syncStatusUpdaterFragment.getReceiver());
            } else {
                DDLog.d(TAG, "user is not logged in. Invalid operation");
                if (callback != null) {
                    Bundle error = new Bundle();
                    // The reason goes under Intent.EXTRA_TEXT, so a caller reads the text from
                    // that key.
                    error.putString(android.content.Intent.EXTRA_TEXT, "not signed in");
                    callback.onError(error);
                }
            }
        } else {
            DDLog.d(TAG, "Skipping syncing now: the event data is recent");
            if (callback != null) {
                // the data in the database is up to date
                callback.onSuccess(Bundle.EMPTY);
            }
        }
    }
}
