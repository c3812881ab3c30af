package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import me.welretor.analytics.MetricBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the app's fragments: access to the hosting activity's action bar, a view metric tracked each time the
 * fragment is shown, and a first say on the back key (see
 * {@link me.welretor.activity.BaseFragmentActivity#onKeyDown}).
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on every resume, not once per creation, so coming back to the screen counts as
        // another view.
        trackFragmentView();
    }

    /**
     * @return the support action bar of the hosting activity, or null when it has none
     */
    public ActionBar getFlockActionBar() {
        FragmentActivity activity = getActivity();
        // Only AppCompatActivity hosts have a support action bar. Under any other host this is
        // null, and the title setters do nothing.
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }

    public void setFlockActionBarTitle(String title) {
        ActionBar actionBar = getFlockActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setFlockActionBarTitle(int resId) {
        ActionBar actionBar = getFlockActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by the hosting activity when a key is pressed, before it handles the key itself.
     *
     * @return true when the fragment handled the key and the activity must not
     */
    public boolean onBackButtonPressed(int keyCode) {
        return false;
    }

    /**
     * @return the name of this screen in the view and action metrics
     */
    public String getViewTrackerConstant() {
        return getClass().getSimpleName();
    }

    /**
     * Tracks that the screen was viewed; screens override it to add their metadata.
     */
    protected void trackFragmentView() {
        String identifier = getViewTrackerConstant();
        // A subclass can return a blank name from getViewTrackerConstant to keep the screen out of
        // the view metrics.
        if (StringUtils.isNotBlank(identifier)) {
            MetricBuilder.create().setMetricType("view").setIdentifier(identifier).track();
        }
    }
}
