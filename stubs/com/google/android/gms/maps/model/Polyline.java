/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps, not served for the support
 * library). It keeps the points it was added with; remove() takes it off its GoogleMap. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final Marker.Remover mRemover;
    private final List<LatLng> mPoints;
    private boolean mRemoved;

    public Polyline(PolylineOptions options, Marker.Remover remover) {
        mRemover = remover;
        mPoints = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mRemover.remove(this);
        }
    }
}
