package me.welretor.ui.views.parallexedtabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pager adapter of a screen with sticky tabs: each page it hands out that is a {@link StickyFragmentHelper}
 * reports its scrolling to the screen's {@link StickyScrollListener}.
 */
public abstract class StickyPagerAdapter extends FragmentPagerAdapter {

    private final StickyScrollListener mScrollListener;

    public StickyPagerAdapter(FragmentManager fm, StickyScrollListener scrollListener) {
        super(fm);
        mScrollListener = scrollListener;
    }

    /**
     * @return the fragment shown on the page at the given position
     */
    protected abstract Fragment getPagerFragment(int position);

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for the position yet.
        // A fragment the FragmentManager already has is reused without passing through here.
        Fragment fragment = getPagerFragment(position);
        // Pages that are not StickyFragmentHelpers get no listener.
        if (fragment instanceof StickyFragmentHelper) {
            ((StickyFragmentHelper) fragment).setFragmentScrollListener(mScrollListener);
        }
        return fragment;
    }
}
