package me.welretor.ui;

/**
 * An activity that shows a view pager over its content frame (the survey pager) and must hide it when another
 * micro app is opened from the navigation drawer.
 */
public interface ViewPagerCallbacks {

    void hideViewPager();
}
