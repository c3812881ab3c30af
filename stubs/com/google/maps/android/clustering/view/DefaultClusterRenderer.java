/*
 * Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils; the served one
 * needs the Google Play services maps classes, which are not served for the support library). It replaces the
 * markers on the GoogleMap stand-in with one marker per cluster (labelled with its size) or one per item, asking
 * shouldRenderAsCluster and the onBefore...Rendered hooks as the library does. Nothing is drawn.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final IconGenerator mClusterIconGenerator;
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> mMarkerToItem = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
        mClusterIconGenerator = new IconGenerator(context);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : mMarkerToCluster.keySet()) {
            marker.remove();
        }
        for (Marker marker : mMarkerToItem.keySet()) {
            marker.remove();
        }
        mMarkerToCluster.clear();
        mMarkerToItem.clear();

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, markerOptions);
                mMarkerToCluster.put(mMap.addMarker(markerOptions), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, markerOptions);
                    mMarkerToItem.put(mMap.addMarker(markerOptions), item);
                }
            }
        }
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return mMarkerToCluster.get(marker);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return mMarkerToItem.get(marker);
    }

    /**
     * Called before the marker of an item is added; subclasses set its icon or title. As in the library, the
     * default keeps the plain marker the options describe.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // the library's default: the plain marker
    }

    /**
     * Called before the marker of a cluster is added: a bubble with the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }
}
