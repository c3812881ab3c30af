/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served). Only the members the
 * app and android-maps-utils call: getPosition, setPosition and remove. It keeps its position and icon; nothing is
 * drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker extends Shape {

    private final BitmapDescriptor mIcon;
    private LatLng mPosition;

    public Marker(MarkerOptions options, List<Object> shapes) {
        super(shapes);
        mPosition = options.position;
        mIcon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
