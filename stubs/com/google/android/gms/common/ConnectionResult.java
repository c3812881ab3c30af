/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served for the support
 * library). Only the codes: SUCCESS (read by the app) and SERVICE_MISSING, the failure GooglePlayServicesUtil names.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
