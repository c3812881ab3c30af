/*
 * A vertical LinearLayout that stretches itself to fill the screen inside a
 * BaseNavigationDrawerFragmentActivity. It sets its minimum height to the content frame's height
 * minus the toolbar height and a further 48 dp. This work is deferred to the content frame's first
 * global layout, because the heights are only known once layout has run.
 */
package me.welretor.ui.user.profilev2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.DDContentFragmentContainer;
import me.welretor.ui.DDToolbar;
import me.welretor.ui.util.UIUtils;

public class ProfileContentContainer extends LinearLayout{
	/**
	 * Holds the last computed minimum height, in pixels, and is written only by the layout
	 * listener.
	 */
	private int height;
	
	public ProfileContentContainer(Context context) {
		this(context, null);
	}

	public ProfileContentContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileContentContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Under any other host, or when no content frame is found, the minimum height is left at
		// its default.
		if(getContext() instanceof BaseNavigationDrawerFragmentActivity){
			final DDContentFragmentContainer fragmentContainer = (DDContentFragmentContainer) ((BaseNavigationDrawerFragmentActivity) getContext()).findViewById(R.id.content_frame);
			final DDToolbar ddToolbar = (DDToolbar) ((BaseNavigationDrawerFragmentActivity) getContext()).findViewById(R.id.toolbar);
			
			if(fragmentContainer != null){
				fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first so the height is computed only once,
						// and later layout passes do not reset it.
						fragmentContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						int baseContainerHeight = fragmentContainer.getContainerHeight();
						// For example, a 1200 px container, 48 dp at density 2 (96 px) and a 112
						// px toolbar give 1200 - (96 + 112) = 992 px.
						height = baseContainerHeight - (UIUtils.convertDPtoPX(48, getContext()) + ddToolbar.getToolbarHeight());
						setMinimumHeight(height);
					}
				});
			}
			
		}
	}
	
	
}
