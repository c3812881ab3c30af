/*
 * Layout that slides itself upward as content scrolls, clamped so that at most its height minus a
 * 48 dp strip leaves view. It also shifts its first child by the scroll offset divided by 1.9 for
 * a parallax effect.
 */
package me.welretor.ui.views.parallexedtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class StickyTabsIndicator extends LinearLayout{
	private final float[] mYCoordinateArray = new float[2];
	private float mCurrentIndicatorScroll;
	private int mVerticalScrollRange;
	private int mIndicatorHeight;

	public StickyTabsIndicator(Context context) {
		this(context, null);
	}

	public StickyTabsIndicator(Context context, AttributeSet attr) {
		super(context, attr, 0);
		mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
	}
	
	/**
	 * Translates the indicator to the given Y-Coordinate, bounded by the vertical scroll-range
	 * of the view, and moves the first child by a parallax offset.
	 */
	public void moveToYCoordinate(float yCoordinate) {
		// Example: a height of 300 px with a 96 px strip gives a range of 204; yCoordinate -250
		// yields a translation of -204, and the child moves by about -131.6 px.
		mCurrentIndicatorScroll = -Math.min(Math.abs(yCoordinate), mVerticalScrollRange);
		setTranslationY(mCurrentIndicatorScroll);
		moveParallex(yCoordinate / 1.9f);
	}
	
	public void moveParallex(float by)
	{
		getChildAt(0).setTranslationY(by);
	}

	public float getCurrentIndicatorScroll() {
		return mCurrentIndicatorScroll;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero until the first size change, so any earlier moveToYCoordinate call clamps the
		// translation to zero.
		mVerticalScrollRange = h - mIndicatorHeight;
	}
}
