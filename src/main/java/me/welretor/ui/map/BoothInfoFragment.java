/*
 * Shows the about card and the rating card for one booth item as two child fragments, built from
 * the item id and name passed to createInstance.
 */
package me.welretor.ui.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.ui.cards.RatingCardFragment;
import me.welretor.ui.cards.WebCardFragment;

/**
 * Fragment that shows the about card and the rating card of a booth's item
 *
 */
public class BoothInfoFragment extends Fragment {

    /**
     * Stores the id under ARGS and the name under ARGS2; onCreateView reads the same keys.
     */
    public static BoothInfoFragment createInstance(String itemId, String itemName){
        BoothInfoFragment infoFragment = new BoothInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", itemId);
        bundle.putString("ARGS2", itemName);
        infoFragment.setArguments(bundle);
        return infoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps_booth_info, container, false);

        // Without an ARGS entry the layout is returned with both card containers left empty.
        if(getArguments() != null && getArguments().containsKey("ARGS")) {
            // Both cards go in one transaction; replace removes any fragment already in each
            // container, so a repeated onCreateView does not stack duplicates.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            String itemId = getArguments().getString("ARGS");
            String itemName = getArguments().getString("ARGS2");
            WebCardFragment itemAboutFragment = WebCardFragment.createInstance(itemId);
            ft.replace(R.id.maps_booth_info_about_card_container, itemAboutFragment, "AboutFragment");

            RatingCardFragment ratingCardFragment = RatingCardFragment.createInstance(itemId, itemName, null);
            ft.replace(R.id.maps_booth_info_rating_card_container, ratingCardFragment, "RatingFragment");
            ft.commit();
        }

        return view;
    }

}
