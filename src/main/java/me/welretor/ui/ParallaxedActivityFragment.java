package me.welretor.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import me.welretor.ui.agenda.details.view.SessionLayoutUtils;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyFragmentHelper;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * An activity feed shown as a tab under a sticky header (a session's or a profile's): the list starts with a
 * blank header view as high as the header ({@link #getHeaderView()}), reports how far it scrolled so that the header
 * follows, and scrolls to the header's position when another tab moved it.
 */
public abstract class ParallaxedActivityFragment extends ActivityFeedFragment implements StickyFragmentHelper {

    private StickyScrollListener mStickyScrollListener;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    /**
     * @return the view put at the top of the list, as high as the sticky header over it
     */
    public abstract View getHeaderView();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header is added before super.onActivityCreated. Before KitKat, a ListView throws if
        // a header is added after its adapter is set. The header is neither data nor selectable.
        AbsListView listView = getAbsListView();
        // Only a ListView takes a header; any other list gets none, and syncScroll leaves it
        // alone.
        if (listView instanceof ListView) {
            ((ListView) listView).addHeaderView(getHeaderView(), null, false);
        }
        super.onActivityCreated(savedInstanceState);
        if (listView != null) {
            mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    reportScroll();
                }
            };
            // The tree's scroll-changed event fires for any scroll in the window, which is why
            // reportScroll checks the list's state itself.
            listView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        }
    }

    @Override
    public void onDestroyView() {
        AbsListView listView = getAbsListView();
        // Removing a listener from an observer that is no longer alive throws, so the listener is
        // dropped only while its observer lives.
        if (listView != null && mOnScrollChangedListener != null && listView.getViewTreeObserver().isAlive()) {
            listView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        mOnScrollChangedListener = null;
        super.onDestroyView();
    }

    private void reportScroll() {
        AbsListView listView = getAbsListView();
        // Reported only while the header row is the top child; then the distance scrolled is minus
        // its top, e.g. top -120 gives 120. Past the header, nothing is reported.
        if (mStickyScrollListener != null && listView != null && listView.getChildCount() > 0
                && listView.getFirstVisiblePosition() == 0) {
            mStickyScrollListener.onScrollChanged(-listView.getChildAt(0).getTop());
        }
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener scrollListener) {
        mStickyScrollListener = scrollListener;
    }

    /**
     * @return null: the tab scrolls a list, not a scroll view
     */
    @Override
    public ObservableScrollView getScrollView() {
        return null;
    }

    @Override
    public void syncScroll(float offsetY) {
        AbsListView listView = getAbsListView();
        if (listView instanceof ListView) {
            // The offset is cut to whole pixels.
            SessionLayoutUtils.moveListViewToOffset((ListView) listView, (int) offsetY);
        }
    }
}
