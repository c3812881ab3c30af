/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Play services maps, not served for the support
 * library). The spherical Web-Mercator projection of the camera onto the map's size: getVisibleRegion() (called
 * by the app), toScreenLocation/fromScreenLocation (used by the clustering stand-in). At zoom z the world is
 * 256 * 2^z dp wide, as on the real map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final CameraPosition mCamera;
    private final double mWidthDp;
    private final double mHeightDp;
    private final float mDensity;

    Projection(CameraPosition camera, double widthDp, double heightDp, float density) {
        mCamera = camera;
        mWidthDp = widthDp;
        mHeightDp = heightDp;
        mDensity = density;
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180.0) / 360.0 * TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldY(double latitude, double zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
    }

    static LatLng toLatLng(double worldX, double worldY, double zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double longitude = worldX / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
        return new LatLng(latitude, longitude);
    }

    double getWidthDp() {
        return mWidthDp;
    }

    double getHeightDp() {
        return mHeightDp;
    }

    float getDensity() {
        return mDensity;
    }

    public Point toScreenLocation(LatLng location) {
        double x = (worldX(location.longitude, mCamera.zoom) - worldX(mCamera.target.longitude, mCamera.zoom)
                + mWidthDp / 2.0) * mDensity;
        double y = (worldY(location.latitude, mCamera.zoom) - worldY(mCamera.target.latitude, mCamera.zoom)
                + mHeightDp / 2.0) * mDensity;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(mCamera.target.longitude, mCamera.zoom) + point.x / mDensity - mWidthDp / 2.0;
        double y = worldY(mCamera.target.latitude, mCamera.zoom) + point.y / mDensity - mHeightDp / 2.0;
        return toLatLng(x, y, mCamera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        double centerX = worldX(mCamera.target.longitude, mCamera.zoom);
        double centerY = worldY(mCamera.target.latitude, mCamera.zoom);
        LatLng southwest = toLatLng(centerX - mWidthDp / 2.0, centerY + mHeightDp / 2.0, mCamera.zoom);
        LatLng northeast = toLatLng(centerX + mWidthDp / 2.0, centerY - mHeightDp / 2.0, mCamera.zoom);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
