/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Play services maps, not served). Only the members
 * the app calls: setVisible and clearTileCache. It keeps its tile provider and whether it is shown; no tile is
 * fetched, so there is no cache to clear, and nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final UrlTileProvider mTileProvider;
    private boolean mVisible = true;

    public TileOverlay(TileOverlayOptions options) {
        mTileProvider = options.tileProvider;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void clearTileCache() {
    }
}
