/*
 * Stand-in for com.google.android.gms.maps.model.UrlTileProvider (Google Play services maps, not served). Only the
 * members the app calls: the (width, height) constructor and the abstract getTileUrl that subclasses answer. No tile
 * is fetched or drawn.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {

    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
