/*
 * Displays the event floor plan as a custom tile overlay on an otherwise empty Google map and
 * keeps the camera over that plan. Once the map is ready, onMapCreated builds a
 * MapPositionProvider from the map's maximum zoom and computes the plan's LatLng bounds from the
 * 256-pixel tile square. It then moves the camera to the plan centre and installs a camera
 * listener. Every camera change runs baseOnCameraChange, which enforces a minimum zoom and pulls
 * the view back over the bounds. Tile overlays are created per map level and cached, so a later
 * call for the same level only makes its overlay visible again.
 */
package me.welretor.ui.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.MapLevel;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Base map fragment that shows the event map as a tile overlay on Google Maps.
 *
 */
public class BaseMapFragment extends BaseFragment implements DDSupportMapFragment.OnMapCreatedListener {

    protected static final int FOCUS_ZOOM_CORRECTION = 3;
    /**
     * The camera is never allowed to zoom out below this level.
     */
    protected static final float MAPS_MINIMUM_ZOOM_LEVEL = 17.5f;

    /**
     * Booth coordinates are given on a 0..SCALE_FACTOR grid.
     */
    protected static final int SCALE_FACTOR = 1000;

    /**
     * Number of zoom levels below the maximum zoom at which the map tiles start.
     */
    public static final int TILE_ZOOM_SUPPORT = 4;

    /**
     * Height & width of a tile in pixels
     */
    public static final int TILE_HEIGHT_WIDTH = 256;

    /**
     * Divisor in MapPositionProvider.fromXYToLatLang that turns a per-tile x offset into degrees
     * of longitude, so longitude is linear in x.
     */
    public static final double PIXEL_PER_LONG_DEGREE = 0.7111111111111111;

    /**
     * Divisor in MapPositionProvider.fromXYToLatLang that turns a per-tile y offset into Mercator
     * radians; it is negated there, so a smaller y gives a more northern latitude.
     */
    public static final double PIXEL_PER_LONG_RADIAN = 40.74366543152521;

    /**
     * Set to the hosting activity in onAttach and used for the Toast and the StateManager lookups,
     * so those calls need the fragment to be attached.
     */
    protected Context mContext;

    /**
     * Null until onMapCreated runs; the camera and tile methods below dereference it and must not
     * run earlier.
     */
    protected GoogleMap mGoogleMap;

    protected MapPositionProvider mMapPositionProvider;

    /**
     * LatLng box covering the whole floor-plan tile, built once in onMapCreated and used by
     * baseOnCameraChange as the scroll limit.
     */
    protected LatLngBounds mMapLatLngBounds;

    protected LatLng mMapNEBound;

    protected LatLng mMapSWBound;

    /**
     * One overlay per map level id, so returning to a level reuses its overlay instead of adding
     * another one to the map.
     */
    protected Map<String, TileOverlay> mTiledOverlayHashMap = new HashMap<String, TileOverlay>();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutIdToInflate(), container, false);
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // No base map is drawn, which leaves the floor-plan tiles as the only imagery.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        /*
            Getting Map Top left, right bottom bound (World Tiles)
         */
        double numOfTiles = Math.pow(2, (mGoogleMap.getMaxZoomLevel() - TILE_ZOOM_SUPPORT));

        // The plan spans 2^(maxZoom - TILE_ZOOM_SUPPORT) tiles per side, e.g. 2^17 = 131072 for a
        // max zoom of 21; originXY is then 256 / (2 * 1000 * 131072), the offset
        // MapPositionProvider subtracts from every scaled coordinate.
        double originXY = TILE_HEIGHT_WIDTH / (2 * ((double) SCALE_FACTOR) * numOfTiles);

        mMapPositionProvider = new MapPositionProvider(numOfTiles, originXY);
        // Pixel (256, 0) is the tile's top-right corner and (0, 256) its bottom-left; because y
        // grows southwards these become the NE and SW bounds.
        mMapNEBound = mMapPositionProvider.fromXYToLatLang(TILE_HEIGHT_WIDTH, 0);
        mMapSWBound = mMapPositionProvider.fromXYToLatLang(0, TILE_HEIGHT_WIDTH);
        mMapLatLngBounds = new LatLngBounds(mMapSWBound, mMapNEBound);
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(getStartCameraPosition()));
        // Camera moves, including the corrective animations started by baseOnCameraChange, pass
        // through this listener.
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                baseOnCameraChange(cameraPosition);
            }
        });
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // Without a non-blank level id there is nothing to show, so the user is told and the
        // hosting activity is closed.
        if (mGoogleMap != null && StringUtils.isNotBlank(getMapTilesLevelId())) {
            createMapTiles(getMapTilesLevelId());
        } else {
            Toast.makeText(mContext, R.string.no_map_levels, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

    }

    /**
     * Subclasses override this to supply their own map layout; the default inflates the Play
     * services error page.
     */
    protected int getLayoutIdToInflate() {
        return R.layout.google_play_services_error_page;
    }

    /**
     * Reads the levels from StateManager each time it is called, and returns null for a null or
     * empty list, which onMapCreated treats as having no map.
     */
    protected String getMapTilesLevelId() {
        List<MapLevel> levels = StateManager.getMapLevels(mContext);

        //There are no map levels
        if (levels == null || levels.isEmpty()) {
            return null;
        }

        /*
            Only the first level is used
         */
        return levels.get(0).getId();
    }

    /**
     * Builds a corrected camera from the current one: the zoom is raised to
     * MAPS_MINIMUM_ZOOM_LEVEL if lower, and each axis is checked on its own against
     * mMapLatLngBounds using the size of the current visible region.
     */
    protected void baseOnCameraChange(CameraPosition cameraPosition) {
        CameraPosition.Builder recenterCameraPositionBuilder = new CameraPosition.Builder();
        recenterCameraPositionBuilder.zoom(mGoogleMap.getCameraPosition().zoom);
        double recenterLat = mGoogleMap.getCameraPosition().target.latitude;
        double recenterLong = mGoogleMap.getCameraPosition().target.longitude;

        boolean zoomCamera = false;
        boolean changeCameraLat = false;
        boolean changeCameraLong = false;


		/*
         * Keep the zoom level at or above the minimum.
		 */
        if (mGoogleMap.getCameraPosition().zoom < MAPS_MINIMUM_ZOOM_LEVEL) {
            zoomCamera = true;
            recenterCameraPositionBuilder.zoom(MAPS_MINIMUM_ZOOM_LEVEL);
        }

        /*
            Getting map and visible region widths
         */
        double mapLatWidth = Math.abs(mMapLatLngBounds.northeast.latitude - mMapLatLngBounds.southwest.latitude);
        double mapLongWidth = Math.abs(mMapLatLngBounds.northeast.longitude - mMapLatLngBounds.southwest.longitude);

        LatLngBounds visibleBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        double visLatWidth = Math.abs(visibleBounds.northeast.latitude - visibleBounds.southwest.latitude);
        double visLongWidth = Math.abs(visibleBounds.northeast.longitude - visibleBounds.southwest.longitude);


        /*
            Disabling map scroll beyond bounds/overlay tiles for latitude
         */
        if (visibleBounds.northeast.latitude < mMapLatLngBounds.southwest.latitude + (visLatWidth / 2)) {
            // Moves the centre so the view's edge sits on the plan's edge. Example: plan latitude
            // 0 to 10, visible height 4, visible north edge 1.5; since 1.5 < 0 + 2, the new centre
            // latitude is 2, putting the south edge at 0.
            changeCameraLat = true;
            recenterLat = mMapLatLngBounds.southwest.latitude + (visLatWidth / 2);
        } else if (visibleBounds.southwest.latitude > mMapLatLngBounds.northeast.latitude - (visLatWidth / 2)) {
            changeCameraLat = true;
            recenterLat = mMapLatLngBounds.northeast.latitude - (visLatWidth / 2);
        }

        // When the visible span is larger than the plan, both edges cannot line up at once, so the
        // plan's centre is used instead; the longitude block below follows the same rules.
        if (changeCameraLat && visLatWidth > mapLatWidth) {
            recenterLat = mMapLatLngBounds.getCenter().latitude;
        }

        /*
            Disabling map scroll beyond bounds/overlay tiles for longitude
         */
        if (visibleBounds.northeast.longitude < mMapLatLngBounds.southwest.longitude + (visLongWidth / 2)) {
            changeCameraLong = true;
            recenterLong = mMapLatLngBounds.southwest.longitude + (visLongWidth / 2);
        } else if (visibleBounds.southwest.longitude > mMapLatLngBounds.northeast.longitude - (visLongWidth / 2)) {
            changeCameraLong = true;
            recenterLong = mMapLatLngBounds.northeast.longitude - (visLongWidth / 2);
        }

        if (changeCameraLong && visLongWidth > mapLongWidth) {
            recenterLong = mMapLatLngBounds.getCenter().longitude;
        }

        // Animates only when something was corrected, so a camera already within the limits starts
        // no new animation and the listener does not loop.
        if (zoomCamera || changeCameraLat || changeCameraLong) {
            recenterCameraPositionBuilder.target(new LatLng(recenterLat, recenterLong));
            animateCamera(CameraUpdateFactory.newCameraPosition(recenterCameraPositionBuilder.build()));
        }
    }
    /**
     * Centre of the 256-pixel tile, (128, 128), at zoom maxZoom - TILE_ZOOM_SUPPORT, the same zoom
     * at which BoothTileProvider starts serving tiles.
     */
    protected CameraPosition getStartCameraPosition() {
        // Start centered on the map tile
        return CameraPosition.fromLatLngZoom(mMapPositionProvider.fromXYToLatLang(TILE_HEIGHT_WIDTH / 2, TILE_HEIGHT_WIDTH / 2),
                mGoogleMap.getMaxZoomLevel() - BaseMapFragment.TILE_ZOOM_SUPPORT);
    }

    /**
     * Shows the overlay for mapLevelId and hides every other cached one; with a blank id or no map
     * it does nothing.
     */
    protected void createMapTiles(String mapLevelId) {

        if (mGoogleMap != null && StringUtils.isNotBlank(mapLevelId)) {
            for (String key : mTiledOverlayHashMap.keySet()) {
                if (!key.equalsIgnoreCase(mapLevelId)) {
                    TileOverlay tileOverlay = mTiledOverlayHashMap.get(key);
                    tileOverlay.setVisible(false);
                }
            }

            if (mTiledOverlayHashMap.get(mapLevelId) == null) {
                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                // Tiles start at the same zoom as the start camera; the map tag argument is a
                // fixed string.
                tileOverlayOptions.tileProvider(new BoothTileProvider("ExhibitorBooth", (int) (mGoogleMap.getMaxZoomLevel() - TILE_ZOOM_SUPPORT), mapLevelId));
                TileOverlay tileOverlay = mGoogleMap.addTileOverlay(tileOverlayOptions);
                // After a level update the new overlay's cached tiles are dropped once, and the
                // flag is reset so later overlays keep their cache.
                if (StateManager.getHasMapLevelsUpdated(getActivity())) {
                    tileOverlay.clearTileCache();
                    StateManager.keepHasMapLevelsUpdated(getActivity(), false);
                }
                mTiledOverlayHashMap.put(mapLevelId, tileOverlay);
            } else {
                TileOverlay tileOverlay = mTiledOverlayHashMap.get(mapLevelId);
                tileOverlay.setVisible(true);
            }
        }
    }

    /**
     * Single point through which the corrections are animated, so subclasses can change how the
     * camera moves.
     */
    protected void animateCamera(CameraUpdate newCameraPosition) {
        mGoogleMap.animateCamera(newCameraPosition);
    }


}
