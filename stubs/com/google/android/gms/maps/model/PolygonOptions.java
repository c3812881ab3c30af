/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions (Google Play services maps, not served for the
 * support library). Only the members the app calls: add(points), strokeColor, fillColor, zIndex.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private int mStrokeColor = 0xff000000;
    private int mFillColor = 0;
    private float mZIndex = 0f;

    public PolygonOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
