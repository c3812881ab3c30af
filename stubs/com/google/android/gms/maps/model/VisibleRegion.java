/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services maps, not served). Only
 * the member the app and android-maps-utils read: latLngBounds.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
