/*
 * Scroll view that passes each new vertical scroll offset to an optional StickyScrollListener.
 * Once inflated, it paints its background from a color resource. After the first global layout, it
 * raises its first child's minimum height to its own measured height plus 151 dp, so the content
 * stays taller than the viewport.
 */
package me.welretor.ui.views.parallexedtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * Sticky tab scrollView
 * 
 */
public class ObservableScrollView extends ScrollView {
	/**
	 * Null until setScrollListener is called, and onScrollChanged skips notifying while it is
	 * null.
	 */
	private StickyScrollListener mScrollListner;


	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}


	public ObservableScrollView(Context context) {
		super(context);
	}


	public void setScrollListener(StickyScrollListener listener)
	{
		mScrollListner = listener;
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		setBackgroundColor(getResources().getColor(R.color.card_holder_background_color));
		setminimumHeightOfView();
		
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if(mScrollListner != null)
		{
			mScrollListner.onScrollChanged(t);
		}
	}
	
	private void setminimumHeightOfView()
	{
		// Runs only when a ViewGroup child exists at inflate time; otherwise no minimum height is
		// ever set.
		if(getChildCount() > 0 && getChildAt(0) instanceof ViewGroup)
		{
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					
					// Removed at once so the height is set on the first layout only;
					// getMeasuredHeight gives a usable value only after that layout pass has run.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					ViewGroup viewHolder = (ViewGroup)getChildAt(0);
					viewHolder.setMinimumHeight(UIUtils.convertDPtoPX(151, getContext()) + getMeasuredHeight());
					invalidate();
					requestLayout();
				}
			});
		}
		
	}
}
