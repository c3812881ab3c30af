/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps, not served). It keeps
 * the bitmap a marker icon was made from; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
