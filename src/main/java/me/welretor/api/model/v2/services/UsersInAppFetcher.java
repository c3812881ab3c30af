/*
 * Asks the server for the users in the application only when the user-list timer says an update is
 * due or a sync is forced, and only while a user is logged in; otherwise it just logs why nothing
 * was sent.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * Fetches the people of the event (admin/userlist) into the user table
 */
public class UsersInAppFetcher {

    public static final String TAG = Utils.getLoggerTag(UsersInAppFetcher.class);

    public static void fetchDump() {
        fetchDump(false /* forceSync */);
    }

    public static void fetchDump(boolean forceSync) {
        Context context = WelreTorApplication.getInstance();
        // forceSync skips only the timer check, never the login check.
        if (ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_LIST) || forceSync) {
            if (StateManager.isLoggedIn(context)) {
                ServerApi.getUsersInApplication();
            } else {
                DDLog.d(TAG, "user is not logged in. Invalid operation");
            }
        } else {
            DDLog.d(TAG, "Skipping syncing now");
        }
    }
}
