/*
 * Stand-in for com.google.android.gms.maps.model.Polygon (Google Play services maps, not served for the support
 * library). It keeps the points it was added with; remove() takes it off its GoogleMap. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final Marker.Remover mRemover;
    private final List<LatLng> mPoints;
    private final int mFillColor;
    private boolean mRemoved;

    public Polygon(PolygonOptions options, Marker.Remover remover) {
        mRemover = remover;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mFillColor = options.getFillColor();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mRemover.remove(this);
        }
    }
}
