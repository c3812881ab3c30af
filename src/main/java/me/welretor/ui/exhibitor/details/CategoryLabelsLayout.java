/*
 * setData builds one outlined TextView label per category. onMeasure and onLayout arrange the
 * labels as a flow: left to right, mSpacing apart, with a label that would pass the right padding
 * edge starting a new line. The height from onMeasure fits only if onLayout breaks lines at the
 * same labels. Both passes use the same rule, and a measured width narrower than the parent is at
 * least the widest line. So a label that stayed on its line during measuring stays there during
 * layout, and one that wrapped wraps again.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.exhibitor.ExhibitorGridFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * The categories of an exhibitor as labels that wrap onto as many lines as needed. Tapping a label opens the
 * exhibitors of that category.
 */
public class CategoryLabelsLayout extends ViewGroup {

    /**
     * Six dp in pixels, used as the gap between labels and lines, as the corner radius, and,
     * divided by three, as the outline width; e.g. at density 2.0 it is 12 px with a 4 px stroke.
     */
    private final int mSpacing;

    public CategoryLabelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setData(List<ExhibitorDetailsViewModel.Category> categories, final String itemId) {
        // Old labels are removed first, so repeated calls replace rather than append; a null list
        // leaves the layout empty.
        removeAllViews();
        if (categories == null) {
            return;
        }
        int primaryColor = UIUtils.getPrimaryColor(getContext());
        for (final ExhibitorDetailsViewModel.Category category : categories) {
            // Inflated without a parent, so addView below gives the label this ViewGroup's default
            // layout params.
            TextView label = (TextView) inflate(getContext(), R.layout.category_label, null);
            label.setText(category.categoryName);
            label.setTextColor(primaryColor);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(mSpacing);
            // Math.max keeps the outline at least 1 px when the spacing is under 3 px.
            background.setStroke(Math.max(1, mSpacing / 3), primaryColor);
            label.setBackgroundDrawable(background);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The metric is tracked before the category's exhibitor grid opens.
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("exhibitorCategoryButton")
                            .addMetadata("ItemId", itemId)
                            .addMetadata("CategoryId", category.categoryId)
                            .track();
                    getContext().startActivity(ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntent(
                            category.categoryName, category.categoryId, getContext()));
                }
            });
            addView(label);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, every label stays on one line.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        int widestLine = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each label is capped at the line width, so a label longer than a line fills that
            // line alone; its height is unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(maxLineWidth == Integer.MAX_VALUE ? 0 : maxLineWidth,
                    maxLineWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            // A line wraps only when it already holds a label. For example, with a 300 px limit, a
            // line at 200 px, 12 px spacing and a 100 px label, 200+12+100 = 312 > 300. A new line
            // then starts at 100 px, and the finished line's height plus the spacing is added to
            // the total.
            if (lineWidth > 0 && lineWidth + mSpacing + childWidth > maxLineWidth) {
                widestLine = Math.max(widestLine, lineWidth);
                totalHeight += lineHeight + mSpacing;
                lineWidth = childWidth;
                lineHeight = child.getMeasuredHeight();
            } else {
                lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
        }
        // The last line is never closed inside the loop, so it is added here; with no visible
        // labels both values stay 0 and the height is only the padding.
        widestLine = Math.max(widestLine, lineWidth);
        totalHeight += lineHeight;

        // EXACTLY takes the parent's size; otherwise the result is the widest line plus padding,
        // capped by an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widestLine + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        setMeasuredDimension(width, resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child positions are relative to this view, hence r - l rather than r.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same rule as onMeasure: a label moves down only when the line already holds one, so
            // a wide label is never placed on an empty line by itself.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            // x moves past a gap after every label, so the next wrap test uses that label's left
            // edge, just as onMeasure adds the spacing.
            x += childWidth + mSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
