/*
 * Activity-feed tab of a profile, built on ParallaxedActivityFragment. The factory stores a user
 * lookup URI string under "ARGS"; this class never reads it. The header is an empty padded view
 * tall enough for the list to start below the profile header. The class also records analytics
 * when its tab is selected.
 */
package me.welretor.ui.user.profilev2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.ParallaxedActivityFragment;
import me.welretor.ui.util.UIUtils;

public class ProfileV2ActivityFeedFragment extends ParallaxedActivityFragment {

    public static ProfileV2ActivityFeedFragment newInstance(String userId) {
        ProfileV2ActivityFeedFragment profileV2ActivityFeedFragment = new ProfileV2ActivityFeedFragment();
        Bundle args = new Bundle();
        // Only the string form of the URI built for this user id is stored.
        args.putString("ARGS", UserTable.buildGetByUserId(userId).toString());
        profileV2ActivityFeedFragment.setArguments(args);
        return profileV2ActivityFeedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tab adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View getHeaderView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.session_padded_header, getAbsListView(), false);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // 65% of the screen height plus 48dp. For a 1920px screen at density 3 that is 1248 + 144
        // = 1392px.
        lp.height = (int)(UIUtils.getScreenHeightInPx(getActivity()) * 0.65) + UIUtils.convertDPtoPX(48, getActivity());
        v.setLayoutParams(lp);
        return v;
    }

    @Override
    public void trackStickyTabFragment(String userId) {
        // First the tab-button action is recorded, then a view metric for the same user.
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("profileActivityButton")
            .addMetadata("UserId", userId)
            .addMetadata("View", "profile")
            .track();
        MetricBuilder.create()
            .setMetricType("view")
            .addMetadata("UserId", userId)
            .setIdentifier("about")
            .track();
    }
}
