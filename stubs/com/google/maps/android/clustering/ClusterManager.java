/*
 * Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils; the served one needs the
 * Google Play services maps classes, which are not served for the support library). It keeps the items, groups
 * them the way the library's default algorithm does (each item not yet taken starts a cluster holding the items
 * within 100 dp of it at the camera's zoom) and hands the clusters to its renderer, which puts markers on the
 * GoogleMap stand-in. It re-clusters when the zoom changes and passes marker taps to the click listeners.
 * Only the members the app calls.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private static final int MAX_DISTANCE_AT_ZOOM_DP = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final Context mContext;
    private final GoogleMap mMap;
    private final List<T> mItems = new ArrayList<T>();
    private ClusterRenderer<T> mRenderer;
    private float mPreviousZoom = -1;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        mRenderer = renderer;
        cluster();
    }

    public void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    /**
     * Groups the items at the camera's zoom and renders the clusters.
     */
    public void cluster() {
        mPreviousZoom = mMap.getCameraPosition().zoom;
        mRenderer.onClustersChanged(computeClusters());
    }

    private Set<Cluster<T>> computeClusters() {
        Projection projection = mMap.getProjection();
        float density = mContext.getResources().getDisplayMetrics().density;
        double maxDistancePx = MAX_DISTANCE_AT_ZOOM_DP * (density > 0 ? density : 1f);

        List<Point> points = new ArrayList<Point>();
        for (T item : mItems) {
            points.add(projection.toScreenLocation(item.getPosition()));
        }

        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        Set<Integer> taken = new HashSet<Integer>();
        for (int i = 0; i < mItems.size(); i++) {
            if (taken.contains(i)) {
                continue;
            }
            Point center = points.get(i);
            StaticCluster<T> cluster = new StaticCluster<T>(mItems.get(i).getPosition());
            for (int j = i; j < mItems.size(); j++) {
                Point point = points.get(j);
                if (!taken.contains(j) && Math.abs(point.x - center.x) <= maxDistancePx / 2
                        && Math.abs(point.y - center.y) <= maxDistancePx / 2) {
                    taken.add(j);
                    cluster.add(mItems.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mPreviousZoom != cameraPosition.zoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        return item != null && mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng mCenter;
        private final List<T> mItems = new ArrayList<T>();

        StaticCluster(LatLng center) {
            mCenter = center;
        }

        void add(T item) {
            mItems.add(item);
        }

        @Override
        public LatLng getPosition() {
            return mCenter;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(mItems);
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
