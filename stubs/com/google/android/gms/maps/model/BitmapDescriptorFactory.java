/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services maps, not served for
 * the support library). Only the member the app calls: fromBitmap().
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("null bitmap");
        }
        return new BitmapDescriptor(image);
    }
}
