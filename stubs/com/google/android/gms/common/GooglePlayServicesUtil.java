/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not served for the
 * support library). Only the members the app calls. The maps stand-in (com.google.android.gms.maps) is part of
 * the app's build, so the services it needs are always there: isGooglePlayServicesAvailable answers SUCCESS.
 * showErrorDialogFragment shows a plain dialog naming the error code, as the real one shows its own.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context == null ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    /**
     * @return false when there is no error to show
     */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS || activity == null || activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
