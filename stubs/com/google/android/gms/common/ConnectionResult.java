/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served for the support
 * library). Only the codes: SUCCESS (called by the app) and the failures GooglePlayServicesUtil can name.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
