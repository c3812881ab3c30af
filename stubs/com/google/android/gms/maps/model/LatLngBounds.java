/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps, not served for the support
 * library). Only the members the app calls: the constructor, the southwest/northeast fields, getCenter(), and
 * contains() used by the GoogleMap stand-in. Bounds that cross the antimeridian are not supported (the app's map
 * sits around 0/0).
 */
package com.google.android.gms.maps.model;

import java.io.Serializable;

public final class LatLngBounds implements Serializable {

    public final LatLng southwest;

    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude
                    + " > " + northeast.latitude + ")");
        }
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

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
