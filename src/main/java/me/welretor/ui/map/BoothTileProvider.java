/*
 * Supplies 256-pixel floor-plan tile URLs for one event and map level. The constructor fills the
 * event id and level into the base address once, and getTileUrl then appends zoom and tile indices
 * reduced relative to the starting zoom.
 */
package me.welretor.ui.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Tile URLs have the form
 * <base>/<eventId>~<levelId>_<zoomLevel>_<xPoint>_<yPoint>.png
 *
 */
public class BoothTileProvider extends UrlTileProvider {

    private static final String TAG = LogUtils.getTag(BoothTileProvider.class);

    private String baseTitleUrl = "https://static-tiles.example/%s~%s";

    private int mStartZoom;

    private double mCenterXY;

    public BoothTileProvider(String mapTag, int startZoom, String level) {
        super(BaseMapFragment.TILE_HEIGHT_WIDTH, BaseMapFragment.TILE_HEIGHT_WIDTH);
        mStartZoom = startZoom;
        // Half the tile count per side at the starting zoom; a start zoom of 17 gives 2^17 / 2 =
        // 65536.
        mCenterXY = Math.pow(2, mStartZoom) / 2;
        baseTitleUrl = String.format(baseTitleUrl, EventConfigManager.getInstance(WelreTorApplication.getInstance()).getEventConfig().getId(), level);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {

        URL url = null;

        // Below the starting zoom, or when the URL is malformed, null is returned, which the Maps
        // API treats as no tile for that position.
        if (zoom >= mStartZoom) {
            // With a start zoom of 17, zoom 17 becomes 0 and zoom 19 becomes 2; with a centre of
            // 65536, x 65537 becomes 1.
            int normalizedzoom = zoom % mStartZoom;
            int notmalizedX = (int) (x % mCenterXY);
            int normalizedY = (int) (y % mCenterXY);

            String tileUrl = baseTitleUrl + "_" + normalizedzoom + "_" + notmalizedX + "_" + normalizedY + ".png";

            DDLog.d("Tile", " " + tileUrl);

            try {
                url = new URL(tileUrl);
            } catch (MalformedURLException e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        return url;
    }
}
