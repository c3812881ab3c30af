/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Play services maps, not served for the support
 * library). It keeps its tile provider and visibility; clearTileCache() forgets the tile URLs it was asked for so
 * far. No tile is fetched or drawn.
 */
package com.google.android.gms.maps.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {

    private final Marker.Remover mRemover;
    private final UrlTileProvider mTileProvider;
    private final Map<String, URL> mTileCache = new HashMap<String, URL>();
    private boolean mVisible;
    private boolean mRemoved;

    public TileOverlay(TileOverlayOptions options, Marker.Remover remover) {
        mRemover = remover;
        mTileProvider = options.getTileProvider();
        mVisible = options.isVisible();
    }

    /**
     * The URL of a tile, as the map asks its provider for it (remembered until clearTileCache()).
     */
    public URL getTileUrl(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!mTileCache.containsKey(key)) {
            mTileCache.put(key, mTileProvider == null ? null : mTileProvider.getTileUrl(x, y, zoom));
        }
        return mTileCache.get(key);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible && !mRemoved;
    }

    public void clearTileCache() {
        mTileCache.clear();
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mRemover.remove(this);
        }
    }
}
