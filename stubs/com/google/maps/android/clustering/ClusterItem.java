/*
 * Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils; the served one needs the Google
 * Play services maps classes, which are not served for the support library). Only the member the app implements.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
