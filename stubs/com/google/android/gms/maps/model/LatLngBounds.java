/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps, not served). Only the
 * members the app and android-maps-utils call: the constructor, the southwest/northeast fields, getCenter() and
 * contains(). Bounds that cross the antimeridian are not supported (the app's map sits around 0/0).
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;

    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0,
                (southwest.longitude + northeast.longitude) / 2.0);
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }
}
