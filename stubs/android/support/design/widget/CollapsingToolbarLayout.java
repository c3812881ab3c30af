/*
 * Stand-in for android.support.design.widget.CollapsingToolbarLayout (com.android.support:design, not served).
 * Only the members the app calls: the constructor a layout inflater calls, setTitle, setCollapsedTitleTextAppearance and
 * setContentScrimColor. It is a FrameLayout that keeps the title, the collapsed title style and the scrim colour;
 * the scrim colour is drawn over the content once the layout is scrolled to its minimum height.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CollapsingToolbarLayout extends FrameLayout {

    private CharSequence mTitle;
    private int mCollapsedTitleTextAppearance;
    private int mContentScrimColor = Color.TRANSPARENT;

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The title is kept, never drawn, unlike the real layout, which draws it.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        setContentDescription(title);
        invalidate();
    }

    public void setCollapsedTitleTextAppearance(int resId) {
        mCollapsedTitleTextAppearance = resId;
    }

    public void setContentScrimColor(int color) {
        mContentScrimColor = color;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int minHeight = getMinimumHeight();
        if (minHeight > 0 && getHeight() <= minHeight && Color.alpha(mContentScrimColor) != 0) {
            canvas.drawColor(mContentScrimColor);
        }
    }
}
