package me.welretor.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds the Google map of a map screen and hands it to the screen once the map view exists.
 * The map is the Google Maps stand-in: a blank view whose GoogleMap keeps what it is given.
 */
public class DDSupportMapFragment extends Fragment {

    /**
     * Told when the map of this fragment is ready to be used.
     */
    public interface OnMapCreatedListener {
        void onMapCreated(GoogleMap googleMap);
    }

    private OnMapCreatedListener mMapCreatedListener;

    private GoogleMap mGoogleMap;

    public void setMapCreatedListner(OnMapCreatedListener listener) {
        mMapCreatedListener = listener;
        if (mGoogleMap != null && listener != null) {
            listener.onMapCreated(mGoogleMap);
        }
    }

    public GoogleMap getMap() {
        return mGoogleMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(getActivity());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mGoogleMap = new GoogleMap(getView());
        if (mMapCreatedListener != null) {
            mMapCreatedListener.onMapCreated(mGoogleMap);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mGoogleMap = null;
    }
}
