/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, not served): a camera move made
 * by CameraUpdateFactory. It keeps where the camera goes and at which zoom (NaN: the zoom stays); GoogleMap moves
 * its camera there.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
