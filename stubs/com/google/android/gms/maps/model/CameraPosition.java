/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Play services maps, not served). Only the
 * members the app and android-maps-utils call: the target and zoom fields, fromLatLngZoom() and the Builder
 * (target, zoom, build).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
