package me.welretor.ui.views.parallexedtabs;

/**
 * A tab of a screen with sticky tabs: it reports its scrolling to the listener and can be scrolled to the position
 * of the header when another tab was scrolled.
 */
public interface StickyFragmentHelper {

    /**
     * Called by StickyPagerAdapter.getItem when it creates the tab's fragment.
     */
    void setFragmentScrollListener(StickyScrollListener scrollListener);

    /**
     * @return the scroll view of the tab, or null when the tab scrolls a list instead
     */
    ObservableScrollView getScrollView();

    /**
     * Scrolls the content so that it lines up with the sticky header moved to the given (negative) offset.
     */
    void syncScroll(float offsetY);

    /**
     * Tracks that the tab became the visible one.
     */
    void trackStickyTabFragment(String tabName);
}
