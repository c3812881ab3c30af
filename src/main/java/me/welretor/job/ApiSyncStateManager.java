/*
 * Keeps the sync state of locally changed objects in a private SharedPreferences file, with one
 * string entry per action type and object id holding an ApiSyncStatus name. Writing SYNC_COMPLETE
 * or null deletes the entry, so the file holds only states that are not complete.
 */
package me.welretor.job;

import android.content.Context;
import android.content.SharedPreferences;

import me.welretor.events.ApiSyncStatus;
import me.welretor.model.UserAction;

/**
 * Remembers where each local change (a rating, a comment ...) stands with the server, by action type and id.
 * An object with no recorded state is in sync.
 */
public final class ApiSyncStateManager {

    private static final String PREFS = "api_sync_state";

    private ApiSyncStateManager() {
    }

    public static ApiSyncStatus getItemSyncState(Context context, UserAction type, String id) {
        if (context == null || type == null || id == null) {
            return ApiSyncStatus.SYNC_COMPLETE;
        }
        String state = prefs(context).getString(key(type, id), null);
        if (state == null) {
            return ApiSyncStatus.SYNC_COMPLETE;
        }
        // A stored name that matches no ApiSyncStatus constant reads as complete instead of
        // throwing, as do null arguments and a missing entry.
        try {
            return ApiSyncStatus.valueOf(state);
        } catch (IllegalArgumentException e) {
            return ApiSyncStatus.SYNC_COMPLETE;
        }
    }

    public static void updateItemSyncState(Context context, UserAction type, String id, ApiSyncStatus state) {
        if (context == null || type == null || id == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        if (state == null || state == ApiSyncStatus.SYNC_COMPLETE) {
            editor.remove(key(type, id));
        } else {
            editor.putString(key(type, id), state.name());
        }
        // apply writes to disk in the background. The in-memory preferences already show the
        // change to the next getItemSyncState.
        editor.apply();
    }

    private static String key(UserAction type, String id) {
        // A UserAction constant named X with id "42" gives the key "X_42".
        return type.name() + "_" + id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
