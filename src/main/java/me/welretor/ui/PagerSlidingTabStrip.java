/*
 * A LinearLayout inside the scroll view holds one TextView per adapter page. A private listener on
 * the pager records the current position and scroll offset. onDraw uses them to slide the
 * selection line between two tabs, scrollToChild keeps the current tab in view, and the delegate
 * listener gets each event afterwards. setViewPager must be called before notifyDataSetChanged,
 * which reads mPager. The style setters recolour the existing tabs in place.
 */
package me.welretor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a {@link ViewPager} (titled by the adapter's page titles), with a line under the
 * selected tab that follows the pager's scrolling. A tap on a tab shows its page. The tabs share the width of the
 * strip when they fit, and scroll otherwise.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 3;
    private static final int DEFAULT_UNDERLINE_HEIGHT_DP = 1;
    private static final int DEFAULT_TAB_PADDING_DP = 12;
    private static final int DEFAULT_TEXT_SIZE_SP = 14;
    /**
     * Alpha for unselected titles: with a text colour of 0xFF666666, unselected tabs get
     * 0x99666666.
     */
    private static final int UNSELECTED_TEXT_ALPHA = 0x99;

    private final LinearLayout mTabsContainer;
    private final PageListener mPageListener = new PageListener();
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private ViewPager mPager;

    /**
     * One paint is shared by both rectangles; onDraw sets its colour before each one.
     */
    private final Paint mRectPaint;
    private int mTabCount;
    private int mCurrentPosition = 0;
    /**
     * The fraction, from 0 to 1, of the way from the current page to the next, as reported by
     * onPageScrolled.
     */
    private float mCurrentPositionOffset = 0f;
    /**
     * The last x passed to scrollTo, kept so that repeated scroll events with the same target
     * don't scroll again.
     */
    private int mLastScrollX = 0;

    private int mIndicatorColor = 0xFF666666;
    private int mUnderlineColor = 0x1A000000;
    private int mTextColor = 0xFF666666;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mTabPadding;
    private int mTextSize;
    private Typeface mTabTypeface = null;
    private int mTabTypefaceStyle = Typeface.BOLD;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport lets the tab container stretch to the strip's width. Will-not-draw is
        // turned off so that onDraw runs and paints the lines.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTabsContainer);

        mIndicatorHeight = dp(DEFAULT_INDICATOR_HEIGHT_DP);
        mUnderlineHeight = dp(DEFAULT_UNDERLINE_HEIGHT_DP);
        mTabPadding = dp(DEFAULT_TAB_PADDING_DP);
        // The default size is converted from sp to pixels here, because updateTabStyles applies
        // mTextSize as pixels.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.FILL);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        // A pager without an adapter is refused, because notifyDataSetChanged reads the page count
        // from it.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (mPager != null) {
            // Detaches from the previous pager so that it no longer moves this strip.
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Re-reads the pages of the pager's adapter.
     */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        mTabCount = adapter.getCount();
        for (int i = 0; i < mTabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null page title becomes an empty tab label.
            addTextTab(i, title == null ? "" : title.toString());
        }
        updateTabStyles();
        // Tab positions are known only after layout. This one-shot listener removes itself, then
        // scrolls to the pager's current page.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mCurrentPosition = mPager.getCurrentItem();
                scrollToChild(mCurrentPosition, 0);
            }
        });
    }

    private void addTextTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(position);
            }
        });
        // Width 0 with weight 1 gives each tab an equal share of the container's width.
        mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabCount; i++) {
            View child = mTabsContainer.getChildAt(i);
            if (child instanceof TextView) {
                TextView tab = (TextView) child;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tab.setTypeface(mTabTypeface, mTabTypefaceStyle);
                boolean selected = mPager != null && i == mPager.getCurrentItem();
                // The selected tab keeps the full text colour; the others keep its RGB with alpha
                // 0x99.
                tab.setTextColor(selected ? mTextColor : (mTextColor & 0x00FFFFFF) | (UNSELECTED_TEXT_ALPHA << 24));
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        // Does nothing before the tabs are built or for a position with no tab.
        if (mTabCount == 0 || position >= mTabsContainer.getChildCount()) {
            return;
        }
        int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            // Moves the tab a quarter of the strip width in from the left edge. For example, a tab
            // at left 400 in an 800-wide strip scrolls to 200. The first tab at offset 0 stays
            // flush at 0.
            newScrollX -= getWidth() / 4;
        }
        if (newScrollX != mLastScrollX) {
            mLastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || mTabCount == 0) {
            return;
        }
        final int height = getHeight();

        mRectPaint.setColor(mUnderlineColor);
        // The faint underline spans the whole tab container, which can be wider than the visible
        // strip.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        if (currentTab == null) {
            return;
        }
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Interpolates only while scrolling toward a next tab. For example, at offset 0.25 from a
        // tab spanning 0–200 to one spanning 200–400, the line spans 50–250.
        if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
            View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
            lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
            lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
        }
        mRectPaint.setColor(mIndicatorColor);
        canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
    }

    /**
     * Colours the selection line (and, faintly, the line under all tabs).
     */
    public void setThemeColor(int color) {
        mIndicatorColor = color;
        // Keeps the colour's RGB at alpha 0x1A; for example 0xFF336699 gives 0x1A336699.
        mUnderlineColor = (color & 0x00FFFFFF) | 0x1A000000;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        // Reapplies the colours to the tabs already built; setTypeface and setTextSize do the
        // same.
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTabTypeface = typeface;
        mTabTypefaceStyle = style;
        updateTabStyles();
    }

    /**
     * @param textSizePx the text size of the tab titles, in pixels
     */
    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
        updateTabStyles();
    }


    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            if (mTabsContainer.getChildAt(position) != null) {
                // Scrolls in proportion to the offset across the current tab's width, so the strip
                // moves with a drag.
                scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
            }
            // Redraws so that the selection line follows the new offset.
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling stops, snaps to the settled page with no offset.
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
            mCurrentPositionOffset = 0f;
            // Restyles the tabs so that only the newly selected title has the full colour.
            updateTabStyles();
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }
}
