/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps.model, Google Play services maps, not served): what
 * its Marker, Polygon and Polyline share here (the real classes have no common base): each stays on its map's shapes
 * until remove() takes it off.
 */
package com.google.android.gms.maps.model;

import java.util.List;

abstract class Shape {

    private final List<Object> mShapes;

    Shape(List<Object> shapes) {
        mShapes = shapes;
    }

    public void remove() {
        mShapes.remove(this);
    }
}
