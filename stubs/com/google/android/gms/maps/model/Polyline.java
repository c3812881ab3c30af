/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps, not served). Only the member
 * the app calls: remove(). It keeps the points it was added with; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Shape {

    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options, List<Object> shapes) {
        super(shapes);
        mPoints = new ArrayList<LatLng>(options.points);
    }
}
