package me.welretor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager whose pages can be kept from changing by a swipe (the survey moves on only when a question is
 * answered).
 */
public class CustomViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off the pager neither intercepts nor handles touches. Children still get
        // taps, and pages change only through code.
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
