/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Play services maps, not served for the
 * support library). Only the member the app calls: tileProvider() (the app's only provider is a UrlTileProvider).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private UrlTileProvider mTileProvider;
    private boolean mVisible = true;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return mTileProvider;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
