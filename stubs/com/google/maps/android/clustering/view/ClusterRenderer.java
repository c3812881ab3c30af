/*
 * Stand-in for com.google.maps.android.clustering.view.ClusterRenderer (android-maps-utils; the served one needs
 * the Google Play services maps classes, which are not served for the support library). What ClusterManager asks
 * of its renderer: show new clusters, and tell which cluster or item a marker stands for.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {

    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    Cluster<T> getCluster(Marker marker);

    T getClusterItem(Marker marker);
}
