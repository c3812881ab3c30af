/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services maps, not served).
 * Only the member the app and android-maps-utils call: fromBitmap().
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
