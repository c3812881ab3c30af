package me.welretor.ui.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The Google map of a map screen: hands the map to the screen once the map's view exists.
 */
public class DDSupportMapFragment extends SupportMapFragment {

    /**
     * Told when the map of this fragment is ready to be used.
     */
    public interface OnMapCreatedListener {
        void onMapCreated(GoogleMap googleMap);
    }

    private OnMapCreatedListener mMapCreatedListener;

    public void setMapCreatedListner(OnMapCreatedListener listener) {
        // Must be set before onActivityCreated; a listener set later is never called.
        mMapCreatedListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getMap() can return null; then the listener is not called at all.
        if (mMapCreatedListener != null && getMap() != null) {
            mMapCreatedListener.onMapCreated(getMap());
        }
    }
}
