/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Play services maps, not served). Only the member the app
 * and android-maps-utils read: getVisibleRegion(). The real one projects the camera onto the map's view on the
 * screen; nothing is drawn here, so the region in view is the camera's target alone.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final LatLng mTarget;

    Projection(LatLng target) {
        mTarget = target;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(mTarget, mTarget));
    }
}
