/*
 * Stand-in for com.google.maps.android.clustering.Cluster (android-maps-utils; the served one needs the Google Play
 * services maps classes, which are not served for the support library). Only the members the app and the
 * stand-ins call: getPosition, getItems, getSize.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
