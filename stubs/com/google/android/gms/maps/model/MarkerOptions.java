/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps, not served). Only the
 * members the app and android-maps-utils call: position and icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
