/*
 * Reads a URL from its arguments once the activity exists. It matches the URL against the grid
 * entries of the event configuration by a type segment and an optional id segment, builds the
 * micro-app config for the match, and hands that config to the hosting navigation activity. Any
 * exception on this path is reported, and the fragment then opens the activity feed and closes the
 * current activity.
 */
package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;

/**
 * This fragment resolves the TT url to a configured grid item and opens it
 */
public class TTUrlFragment extends BaseFragment {

    public static TTUrlFragment createFragment(String startAppUrl) {
        TTUrlFragment fragment = new TTUrlFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ttUrl", startAppUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String ttUrl = getArguments().getString("ttUrl");
        try {

            Grid gridItem = getGridItem(ttUrl);
            Map<String, Object> config = MicroappNavigationClickHandler.getMicroAppConfig(gridItem, getActivity());
            // Hosts of any other type get no navigation, and the fragment then does nothing
            // further.
            if(getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
                ((BaseNavigationDrawerFragmentActivity)getActivity()).onItemSelected(config, "StartApp");
            }
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            DDLog.e(getClass().getSimpleName(),"Error while starting configured url " + e.getMessage());
            launchDefaultStartActivity();
        }
    }

    private Grid getGridItem(String ttUrl) {
        Admin eventConfig = CloudConfigFileManager.getEventConfig(getActivity());
        List<Grid> gridItems = eventConfig.getConfiguration().getGrid();
        Grid gridItem = null;

        String[] ttTokens = ttUrl.split("/");
        String ttType = ttTokens[2];
        String ttId = null;
        if(ttTokens.length >3) {
            ttId = ttTokens[3];
        }

        for(Grid grid : gridItems) {
            String[] gridUrlTokens = grid.getUrl().getAndroid().split("/");
            String gridItemType = gridUrlTokens[2];
            String gridId = null;
            if(gridUrlTokens.length > 3) {
                gridId = gridUrlTokens[3];
            }
            if(ttType.toLowerCase(Locale.US).equals(gridItemType.toLowerCase(Locale.US))){
                if( ttId == null || gridId == null || ttId.equals(gridId)) {
                    gridItem = grid;
                    // The matched entry's Android URL is overwritten with the incoming URL, so the
                    // config built from that entry carries the requested id.
                    grid.getUrl().setAndroid(ttUrl);
                    break;
                }
            }
        }
        return gridItem;
    }

    /**
     * Launches the default start activity
     */
    void launchDefaultStartActivity() {
        Intent intent = ActivityFeedFragmentActivity.createIntent(getActivity());
        startActivity(intent);
        getActivity().finish();
    }
}
