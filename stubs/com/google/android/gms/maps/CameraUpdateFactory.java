/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, not served for the
 * support library). Only the members the app calls: newCameraPosition, newLatLngBounds (the zoom that fits the
 * bounds in the map's size less the padding, as the real one computes it) and newLatLngZoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                return cameraPosition;
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                return CameraPosition.fromLatLngZoom(latLng, zoom);
            }
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                // size of the bounds in world pixels at zoom 0
                double west = Projection.worldX(bounds.southwest.longitude, 0);
                double east = Projection.worldX(bounds.northeast.longitude, 0);
                double north = Projection.worldY(bounds.northeast.latitude, 0);
                double south = Projection.worldY(bounds.southwest.latitude, 0);
                double boundsWidth = Math.max(Math.abs(east - west), 1e-12);
                double boundsHeight = Math.max(Math.abs(south - north), 1e-12);

                double availableWidth = Math.max(1, projection.getWidthDp() - 2.0 * padding / projection.getDensity());
                double availableHeight = Math.max(1, projection.getHeightDp() - 2.0 * padding / projection.getDensity());

                double zoom = Math.min(log2(availableWidth / boundsWidth), log2(availableHeight / boundsHeight));
                LatLng center = Projection.toLatLng((west + east) / 2.0, (north + south) / 2.0, 0);
                return CameraPosition.fromLatLngZoom(center, (float) zoom);
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
