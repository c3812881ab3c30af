/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, not served): the support
 * fragment whose view is the map. Only the member the app calls: getMap(), the fragment's GoogleMap once its view
 * exists (null before), as in the old Play services API. The view is blank: nothing is drawn.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap();
        return new FrameLayout(getActivity());
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
