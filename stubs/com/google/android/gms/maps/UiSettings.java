/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps, not served). Only the members the
 * app calls: setCompassEnabled and setZoomControlsEnabled (kept; nothing is drawn).
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
