/*
 * Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Play services maps, not served). Only the
 * member the app calls: tileProvider() (the app's only provider is a UrlTileProvider).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    UrlTileProvider tileProvider;

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
