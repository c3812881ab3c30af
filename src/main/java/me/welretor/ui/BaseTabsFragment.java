package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A screen of tabs: the subclass names the fragment class and arguments of each tab
 * ({@link #getTabsForPager()}; the argument "tabTitle" is the tab's title). The tabs are the pages of a view pager
 * under a {@link PagerSlidingTabStrip}.
 */
public abstract class BaseTabsFragment extends BaseFragment {

    public static final String TAB_TITLE = "tabTitle";

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTabStrip;
    /**
     * Starts empty and is replaced in onActivityCreated. The adapter reads this field on every
     * call, so getTabsForPager() must not return null.
     */
    private List<Pair<Class<?>, Bundle>> mTabs = new ArrayList<Pair<Class<?>, Bundle>>();

    /**
     * @return for each tab, the class of its fragment and the fragment's arguments
     */
    public abstract List<Pair<Class<?>, Bundle>> getTabsForPager();

    /**
     * @return the tag under which the child fragment manager keeps the fragment of the tab at the given position
     */
    public static String makeFragmentName(int position) {
        // Matches FragmentPagerAdapter's tag "android:switcher:" + pager id + ":" + item id. The
        // default item id is the position, so tab 2 is "android:switcher:<base_tabs_pager id>:2".
        // It holds only while the pager in the layout keeps this id.
        return "android:switcher:" + R.id.base_tabs_pager + ":" + position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_tabs_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.base_tabs_pager);
        mTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.base_tabs_strip);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTabs = getTabsForPager();
        mViewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
        int primaryColor = UIUtils.getPrimaryColor(getActivity());
        mTabStrip.setThemeColor(primaryColor);
        mTabStrip.setTextColor(primaryColor);
        mTabStrip.setViewPager(mViewPager);
        // With one tab, or none, the strip is hidden.
        mTabStrip.setVisibility(mTabs.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the position of the tab shown
     */
    public int getSelectedFragmentPosition() {
        // Before onCreateView has run there is no pager, and position 0 is reported.
        return mViewPager != null ? mViewPager.getCurrentItem() : 0;
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Pair<Class<?>, Bundle> tab = mTabs.get(position);
            // FragmentPagerAdapter calls this only when no fragment is stored under the
            // makeFragmentName tag. After recreation the restored fragment keeps its saved
            // arguments.
            return Fragment.instantiate(getActivity(), tab.first.getName(), tab.second);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Bundle args = mTabs.get(position).second;
            // A tab without arguments, or without "tabTitle", has a null title.
            return args != null ? args.getString(TAB_TITLE) : null;
        }
    }
}
