/*
 * A View bound to a ViewPager that draws the current page's title centred, bold and in the
 * selected colour, with the previous and next titles dimmed at the edges. Under the titles it
 * draws a footer line and, depending on the style, a triangle or underline mark. It tracks the
 * pager's page and scroll offset as its page-change listener and redraws on each event. Taps in
 * the left or right third of the bar move the pager one page. Until setViewPager binds a pager
 * that has an adapter, nothing is drawn and taps are not consumed.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over a view pager with the title of the page shown in the middle (in the selected colour, marked by the
 * footer indicator) and the titles of the pages left and right of it at its edges. A tap on the left or right part
 * of the bar shows the page on that side.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * How the title of the page shown is marked in the footer.
     */
    public enum IndicatorStyle {
        NONE, TRIANGLE, UNDERLINE
    }

    private static final int TEXT_SIZE_SP = 15;
    private static final int PADDING_DP = 10;
    private static final int FOOTER_LINE_DP = 2;
    private static final int FOOTER_INDICATOR_DP = 6;
    /**
     * Alpha of the neighbour titles: 0x99 is 153 of 255, about 60% opaque, applied over
     * mTextColor's RGB.
     */
    private static final int SIDE_TEXT_ALPHA = 0x99;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private ViewPager mViewPager;
    private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.UNDERLINE;
    private int mTextColor = 0xFF666666;
    private int mSelectedColor = 0xFF000000;
    /**
     * mCurrentPage and mPageOffset mirror the last page event: the offset runs from 0 to 1 toward
     * the next page.
     */
    private int mCurrentPage = 0;
    private float mPageOffset = 0f;
    /**
     * Pixel sizes, converted from dp once in the constructor.
     */
    private final float mPadding;
    private final float mFooterLineHeight;
    private final float mFooterIndicatorHeight;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size is converted from sp, so the text follows the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mPadding = dp(PADDING_DP);
        mFooterLineHeight = dp(FOOTER_LINE_DP);
        mFooterIndicatorHeight = dp(FOOTER_INDICATOR_DP);
        mFooterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFooterPaint.setColor(0xFF666666);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setFooterIndicatorStyle(IndicatorStyle style) {
        mFooterIndicatorStyle = style;
        invalidate();
    }

    public void setFooterColor(int color) {
        mFooterPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Throws before anything changes, so a failed call leaves any earlier binding in place.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Unregisters from the previous pager so its page changes no longer move this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Starts from the pager's current page, because no page event has arrived yet.
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /**
     * Re-reads the titles of the pager's pages.
     */
    public void notifyDataSetChanged() {
        if (mViewPager != null) {
            // Clamps to the last index when pages were removed, e.g. current 5 with count 3 gives
            // 2. With count 0, the max keeps the result at 0.
            mCurrentPage = Math.min(mViewPager.getCurrentItem(), Math.max(0, getCount() - 1));
        }
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // mCurrentPage is also set here, so the next draw shows the item without waiting for a
        // page event.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    /**
     * Returns 0 when no pager or adapter is bound; onDraw and onTouchEvent rely on this to do
     * nothing.
     */
    private int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Called only with a bound pager and a position in 0..count-1. A null title becomes an empty
     * string, which draws nothing.
     */
    private String getTitle(int position) {
        CharSequence title = mViewPager.getAdapter().getPageTitle(position);
        return title == null ? "" : title.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        // An exact height is kept as given. Otherwise the height fits one text line, padding above
        // and below it, the footer line and the mark. Example: a 20px line at density 1 gives
        // 20+20+2+6 = 48 plus the view's vertical padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
            height = (int) (metrics.bottom - metrics.top + mPadding * 2 + mFooterLineHeight + mFooterIndicatorHeight
                    + getPaddingTop() + getPaddingBottom());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The centre switches to the next page once the swipe is past halfway, if a next page
        // exists. For example, page 2 at offset 0.6 shows page 3 when count is 5, but stays on 2
        // when count is 3.
        int page = mPageOffset > 0.5f && mCurrentPage + 1 < count ? mCurrentPage + 1 : mCurrentPage;
        float width = getWidth();
        float height = getHeight();
        // The footer line sits on the bottom padding. The mark's band is above it, and the
        // baseline is placed so the text's descent ends mPadding above that band.
        float footerTop = height - mFooterLineHeight - getPaddingBottom();
        float baseline = footerTop - mFooterIndicatorHeight - mPadding - mTextPaint.getFontMetrics().bottom;

        // the page shown, in the middle
        String title = getTitle(page);
        float titleWidth = mTextPaint.measureText(title);
        // Centred on the full view width; horizontal padding is ignored here.
        float titleLeft = (width - titleWidth) / 2f;
        // Fake bold is switched off after the draw because the same paint draws the neighbours.
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setColor(mSelectedColor);
        canvas.drawText(title, titleLeft, baseline, mTextPaint);
        mTextPaint.setFakeBoldText(false);

        // its neighbours, at the edges
        mTextPaint.setColor((mTextColor & 0x00FFFFFF) | (SIDE_TEXT_ALPHA << 24));
        if (page > 0) {
            String previous = getTitle(page - 1);
            // The previous title ends at the left padding plus its own width, but shifts left if
            // it would come within mPadding of the centre title. It may then start left of 0 and
            // be clipped by the canvas.
            float previousRight = Math.min(getPaddingLeft() + mPadding + mTextPaint.measureText(previous), titleLeft - mPadding);
            canvas.drawText(previous, previousRight - mTextPaint.measureText(previous), baseline, mTextPaint);
        }
        if (page < count - 1) {
            String next = getTitle(page + 1);
            // Mirror of the previous title: the next title ends at the right padding, pushed right
            // if it would come within mPadding of the centre title.
            float nextLeft = Math.max(width - getPaddingRight() - mPadding - mTextPaint.measureText(next),
                    titleLeft + titleWidth + mPadding);
            canvas.drawText(next, nextLeft, baseline, mTextPaint);
        }

        // the footer line and the mark of the page shown
        canvas.drawRect(0, footerTop, width, footerTop + mFooterLineHeight, mFooterPaint);
        switch (mFooterIndicatorStyle) {
            case TRIANGLE:
                mPath.reset();
                // Triangle with its apex mFooterIndicatorHeight above the footer at the view's
                // centre, and a base twice that height wide.
                mPath.moveTo(width / 2f, footerTop - mFooterIndicatorHeight);
                mPath.lineTo(width / 2f + mFooterIndicatorHeight, footerTop);
                mPath.lineTo(width / 2f - mFooterIndicatorHeight, footerTop);
                mPath.close();
                canvas.drawPath(mPath, mFooterPaint);
                break;
            case UNDERLINE:
                // The underline spans the centre title plus mPadding on each side, in the band
                // just above the footer line.
                canvas.drawRect(titleLeft - mPadding, footerTop - mFooterIndicatorHeight, titleLeft + titleWidth + mPadding,
                        footerTop, mFooterPaint);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || getCount() == 0) {
            return false;
        }
        // ACTION_DOWN must be consumed, or the view does not receive the gesture's ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The width is split in thirds: releasing in the left third goes back a page, in the
            // right third forward, in the middle nothing. With width 300, x 80 goes back and x 250
            // goes forward. On the first or last page the matching side does nothing.
            float third = getWidth() / 3f;
            int current = mViewPager.getCurrentItem();
            if (event.getX() < third && current > 0) {
                mViewPager.setCurrentItem(current - 1);
            } else if (event.getX() > 2 * third && current < getCount() - 1) {
                mViewPager.setCurrentItem(current + 1);
            }
            return true;
        }
        // Other actions, such as move or cancel, get View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires repeatedly during a swipe: position is the leftmost visible page, so dragging back
        // from page 3 reports 2 with an offset near 1.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the offset so the centre shows the selected page at once.
        mCurrentPage = position;
        mPageOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
