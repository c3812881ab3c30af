/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, not served). Only the
 * members the app calls: newCameraPosition, newLatLngZoom and newLatLngBounds. The real newLatLngBounds works out
 * the zoom that fits the bounds in the map's view on the screen; nothing is drawn here, so it moves the camera to the
 * bounds' centre and keeps the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), Float.NaN);
    }
}
