package me.welretor.ui.views.parallexedtabs;

/**
 * Told how far the content of the visible tab has scrolled, so that the sticky tabs header can follow it.
 */
public interface StickyScrollListener {

    /**
     * @param offsetY the vertical scroll of the tab's content, in pixels from its top
     */
    void onScrollChanged(float offsetY);

    /**
     * @return the position of the tab shown
     */
    int getCurrentPageIndex();
}
