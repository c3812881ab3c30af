package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A row of five stars showing a rating of 0 to 5. When a listener is set, tapping a star rates (the star's number)
 * and the listener is told; without one the bar only shows a rating (an average).
 */
public class DDRatingBar extends LinearLayout {

    public static final int MAX_RATING = 5;
    private static final String FILLED_STAR = "\u2605";
    private static final String EMPTY_STAR = "\u2606";
    private static final int STAR_SIZE_SP = 28;

    /**
     * Told when the user taps a star.
     */
    public interface OnRatingChangeListener {
        void onRatingChanged(int rating);
    }

    private final TextView[] mStars = new TextView[MAX_RATING];
    private int mRating = 0;
    private int mSelectedColor;
    private int mUnselectedColor = Color.GRAY;
    private OnRatingChangeListener mListener;
    private String mTrackerView;
    private String mTrackerItemId;
    private String mTrackerListId;
    private String mTrackerComments;

    public DDRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The layout editor gets a fixed dark grey in place of UIUtils.getPrimaryColor.
        mSelectedColor = isInEditMode() ? Color.DKGRAY : UIUtils.getPrimaryColor(context);
        for (int i = 0; i < MAX_RATING; i++) {
            // Star i rates i + 1.
            final int starRating = i + 1;
            TextView star = new TextView(context);
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, STAR_SIZE_SP);
            star.setGravity(Gravity.CENTER);
            star.setContentDescription(String.valueOf(starRating));
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStarTapped(starRating);
                }
            });
            mStars[i] = star;
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        updateStars();
    }

    private void onStarTapped(int rating) {
        // Without a listener the bar only shows a rating. Stars start clickable, but taps end
        // here.
        if (mListener == null) {
            return;
        }
        // The stars are updated before the metric and before the listener is told.
        setRating(rating);
        // The metric goes out only after setTrackerData has given a screen. Item and list ids are
        // added only when not blank, and HasReview says whether the comments were blank.
        if (mTrackerView != null) {
            MetricBuilder metric = MetricBuilder.create().setMetricType("action").setIdentifier("ratingButton")
                    .addMetadata("Rating", rating).addMetadata("View", mTrackerView);
            if (StringUtils.isNotBlank(mTrackerItemId)) {
                metric.addMetadata("ItemId", mTrackerItemId);
            }
            if (StringUtils.isNotBlank(mTrackerListId)) {
                metric.addMetadata("ListId", mTrackerListId);
            }
            metric.addMetadata("HasReview", StringUtils.isNotBlank(mTrackerComments));
            metric.track();
        }
        mListener.onRatingChanged(rating);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
        for (TextView star : mStars) {
            // Stars are clickable exactly while a listener is set.
            star.setClickable(listener != null);
        }
    }

    /**
     * @param rating 0 (no star) to 5
     */
    public void setRating(int rating) {
        // Clamped, e.g. 7 becomes 5 and -1 becomes 0.
        mRating = Math.max(0, Math.min(MAX_RATING, rating));
        updateStars();
    }

    /**
     * @param selectedColor   the colour of the stars up to the rating
     * @param unselectedColor the colour of the others
     */
    public void setDrawableColor(int selectedColor, int unselectedColor) {
        mSelectedColor = selectedColor;
        mUnselectedColor = unselectedColor;
        updateStars();
    }

    /**
     * What the rating metric says: the screen, the rated item, its list and the user's review so far.
     */
    public void setTrackerData(String view, String itemId, String listId, String comments) {
        mTrackerView = view;
        mTrackerItemId = itemId;
        mTrackerListId = listId;
        mTrackerComments = comments;
    }

    private void updateStars() {
        for (int i = 0; i < MAX_RATING; i++) {
            // A rating of 3 fills the first three stars.
            boolean filled = i < mRating;
            mStars[i].setText(filled ? FILLED_STAR : EMPTY_STAR);
            mStars[i].setTextColor(filled ? mSelectedColor : mUnselectedColor);
        }
    }
}
