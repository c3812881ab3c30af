/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, not served for the support
 * library). A camera move, made by CameraUpdateFactory, that the GoogleMap stand-in applies to its camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, Projection projection);
    }

    private final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }

    CameraPosition apply(CameraPosition current, Projection projection) {
        return mMove.apply(current, projection);
    }
}
