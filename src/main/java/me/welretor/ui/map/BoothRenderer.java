/*
 * Draws booths for the Maps clustering utility: each single booth gets a text-bubble marker
 * showing its booth name, and shouldRenderAsCluster decides when booths collapse into one cluster
 * marker.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.HashSet;
import java.util.Set;

import me.welretor.WelreTorApplication;

public class BoothRenderer extends DefaultClusterRenderer<ExhibitorBooth> {

    /**
     * Groups with at least this many items are always drawn as a cluster.
     */
    private static final int MINIMUM_CLUSTER_SIZE = 5;

    private String mLinkedItemId;

    private IconGenerator mIconGenerator;

    private Context mContext;

    public BoothRenderer(Context context,
                         GoogleMap map,
                         ClusterManager<ExhibitorBooth> clusterManager) {
        super(context, map, clusterManager);
        mContext = context;
        mIconGenerator = new IconGenerator(WelreTorApplication.getInstance());
    }


    public String getLinkedItemId() {
        return mLinkedItemId;
    }

    public void setLinkedItemId(String mLinkedItemId) {
        this.mLinkedItemId = mLinkedItemId;
    }

    /**
     * Booths without a name keep the default marker icon.
     */
    @Override
    protected void onBeforeClusterItemRendered(ExhibitorBooth item, MarkerOptions markerOptions){
        if (item != null && item.getBoothName() != null) {
            Bitmap bmp = mIconGenerator.makeIcon(item.getBoothName());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        }

    }

    /**
     * Example: three booths where two report the same position give true, since separate markers
     * would cover each other exactly; three distinct positions give false.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
		/* Clusters smaller than the minimum size are still rendered as a cluster
         * when two of their items share the exact same position.
		 */
        if (cluster.getSize() < MINIMUM_CLUSTER_SIZE) {
            Set<LatLng> latLngSet = new HashSet<LatLng>();

            for (Object clusterItem : cluster.getItems()) {
                ExhibitorBooth item = (ExhibitorBooth) clusterItem;
                LatLng itemLatLng = item.getPosition();

                // LatLng equality compares latitude and longitude, so only an exact duplicate
                // position forces the cluster.
                if (latLngSet.contains(itemLatLng)) {
                    return true;
                }
                latLngSet.add(itemLatLng);
            }
        }

        return cluster.getSize() >= MINIMUM_CLUSTER_SIZE;
    }



}
