/*
 * A two-page pager for one user: the followers list on page 0 and the following list on page 1,
 * both built from the user id in the arguments. Selecting a page records a metric. The starting
 * tab from the arguments is applied only on first creation, so after a restore the pager keeps the
 * page it had.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.itemlists.ConnectionsListFragmnet;

/**
 * A user's connections (FRIENDS micro app): two tabs, the user's followers and the users the user follows.
 */
public class ConnectionsTabFragment extends BaseFragment {

    /**
     * These values are the pager positions of the two tabs.
     */
    public static final int FOLLOWERS_TAB = 0;
    public static final int FOLLOWING_TAB = 1;

    /**
     * Source-retention IntDef: lint checks that only the two tab constants reach createInstance;
     * nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FOLLOWERS_TAB, FOLLOWING_TAB})
    public @interface IdConnectionsTabs {
    }

    private static final String ARG_USER_ID = "userId";
    private static final String ARG_TAB = "tab";

    private String mUserId;
    private ViewPager mViewPager;

    public static ConnectionsTabFragment createInstance(String userId, @IdConnectionsTabs int tab) {
        ConnectionsTabFragment fragment = new ConnectionsTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before onCreateView builds the pager whose pages and metrics use it.
        mUserId = getArguments().getString(ARG_USER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.connections_tab_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.connections_view_pager);
        mViewPager.setAdapter(new ConnectionsPagerAdapter(getChildFragmentManager()));
        // The listener is added before the starting page is set, so a start on the following tab
        // can be reported through it as well.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                trackTab(position);
            }
        });
        // Null only on first creation; after a restore the pager's saved page is left as it is.
        if (savedInstanceState == null) {
            mViewPager.setCurrentItem(getArguments().getInt(ARG_TAB, FOLLOWERS_TAB));
        }
        return view;
    }

    @Override
    public String getViewTrackerConstant() {
        return "friends";
    }

    /**
     * Any position other than FOLLOWING_TAB is reported as the followers tab.
     */
    private void trackTab(int position) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier(position == FOLLOWING_TAB ? "followingTab" : "followersTab")
                .addMetadata("UserId", mUserId)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }

    /**
     * A state pager adapter, so a page's fragment may be dropped with its state kept; getItem then
     * creates a new list for that page.
     */
    private class ConnectionsPagerAdapter extends FragmentStatePagerAdapter {

        ConnectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gives the following list and every other position the followers list.
            return ConnectionsListFragmnet.createInstance(mUserId,
                    position == FOLLOWING_TAB ? ConnectionsListFragmnet.FOLLOWING : ConnectionsListFragmnet.FOLLOWERS);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == FOLLOWING_TAB ? R.string.following : R.string.followers);
        }
    }
}
