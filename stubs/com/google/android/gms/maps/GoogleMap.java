/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served for the support
 * library; the real map renders through Google Play services on a device). It keeps what the app gives it: the map
 * type, the camera (moved by CameraUpdates, with the change listener told afterwards on the main thread, as the
 * real map does), the UI settings, tile overlays (it asks their providers for the tiles in view, as the real map
 * does before fetching them), markers, polygons and polylines. Nothing is drawn. The map's size is the size of the
 * view it was made for (a blank view), or a phone screen's 360x640 dp while that view is not laid out.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM_LEVEL = 21f;
    private static final float MIN_ZOOM_LEVEL = 2f;
    private static final double DEFAULT_WIDTH_DP = 360;
    private static final double DEFAULT_HEIGHT_DP = 640;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM_LEVEL);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();

    private final Marker.Remover mRemover = new Marker.Remover() {
        @Override
        public void remove(Object shape) {
            mTileOverlays.remove(shape);
            mMarkers.remove(shape);
            mPolygons.remove(shape);
            mPolylines.remove(shape);
        }
    };

    /**
     * @param mapView the (blank) view that holds the map; its size is the map's size
     */
    public GoogleMap(View mapView) {
        mMapView = mapView;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        float density = mMapView != null ? mMapView.getResources().getDisplayMetrics().density : 1f;
        if (density <= 0) {
            density = 1f;
        }
        double width = DEFAULT_WIDTH_DP;
        double height = DEFAULT_HEIGHT_DP;
        if (mMapView != null && mMapView.getWidth() > 0 && mMapView.getHeight() > 0) {
            width = mMapView.getWidth() / density;
            height = mMapView.getHeight() / density;
        }
        return new Projection(mCameraPosition, width, height, density);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    private void applyCameraUpdate(CameraUpdate update) {
        CameraPosition next = update.apply(mCameraPosition, getProjection());
        float zoom = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, next.zoom));
        mCameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        requestVisibleTiles();

        final CameraPosition position = mCameraPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    /**
     * Asks each visible tile overlay for the tiles the camera shows, as the real map does before fetching them.
     */
    private void requestVisibleTiles() {
        if (mTileOverlays.isEmpty()) {
            return;
        }
        Projection projection = getProjection();
        int zoom = (int) Math.floor(mCameraPosition.zoom);
        double centerX = Projection.worldX(mCameraPosition.target.longitude, zoom);
        double centerY = Projection.worldY(mCameraPosition.target.latitude, zoom);
        double scale = Math.pow(2, zoom - mCameraPosition.zoom);
        double halfWidth = projection.getWidthDp() * scale / 2.0;
        double halfHeight = projection.getHeightDp() * scale / 2.0;
        int tiles = 1 << zoom;
        int minX = Math.max(0, (int) Math.floor((centerX - halfWidth) / Projection.TILE_SIZE));
        int maxX = Math.min(tiles - 1, (int) Math.floor((centerX + halfWidth) / Projection.TILE_SIZE));
        int minY = Math.max(0, (int) Math.floor((centerY - halfHeight) / Projection.TILE_SIZE));
        int maxY = Math.min(tiles - 1, (int) Math.floor((centerY + halfHeight) / Projection.TILE_SIZE));

        for (TileOverlay overlay : new ArrayList<TileOverlay>(mTileOverlays)) {
            if (overlay.isVisible()) {
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        overlay.getTileUrl(x, y, zoom);
                    }
                }
            }
        }
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mRemover);
        mTileOverlays.add(overlay);
        requestVisibleTiles();
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mRemover);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mRemover);
        mPolygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mRemover);
        mPolylines.add(polyline);
        return polyline;
    }
}
