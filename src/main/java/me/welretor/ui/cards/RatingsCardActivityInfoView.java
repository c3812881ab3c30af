/*
 * Renders an activity-feed card that shows an item's title, average rating and review count, and
 * lets the user give a star rating. renderSingleItem binds the injected views and reads the item's
 * RatingsToComplete. It then checks the user-context cache for an earlier rating, which decides
 * whether the card shows the rating controls or a thank-you button. It also logs an impression
 * metric. When the user picks stars, the listener switches the card to its thank-you state and
 * posts the review through a Reviewer.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.action.Reviewer;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.RatingsToComplete;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.DDRatingBar;
import me.welretor.views.activityfeed.ActivityInfoView;

/**
 * Activity feed card that asks the user to rate an item.
 */
public class RatingsCardActivityInfoView extends ActivityInfoView {

    @InjectView(R.id.rating_card_body)
    TextView mRatingCardBody;

    @InjectView(R.id.rating_card_number_of_ratings_text)
    TextView mNumReviews;

    @InjectView(R.id.rating_card_average_rating_text)
    TextView mAverageRatingText;

    @InjectView(R.id.rating_card_average_rating_stars)
    DDRatingBar mAverageRating;

    @InjectView(R.id.rating_card_user_rating)
    DDRatingBar mUserRating;

    @InjectView(R.id.rating_card_thank_you_button)
    Button mThankYouButton;

    @InjectView(R.id.ratings_card_separator)
    View mViewSeparator;

    /**
     * Found by id in renderSingleItem rather than injected; setupUiComponents reads it, so it must
     * be assigned before that call.
     */
    private LinearLayout mRateSessionLayout;
    private Context mContext;

    public RatingsCardActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.ratings_to_complete_card;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem){
        // Views are bound on every render, before any injected field is used and before the early
        // return for missing data.
        ButterKnife.inject(this);
        // With no item or no activity context, the views keep whatever they showed before.
        if (feedItem == null || feedItem.getActivityContext() == null){
            return;
        }
        final RatingsToComplete ratings = feedItem.getActivityContext().getRatingsToComplete();
        mRateSessionLayout = (LinearLayout) findViewById(R.id.rate_session_layout);
        // The cached answer picks the starting state: true hides the rating controls and shows
        // only the thank-you button.
        boolean hasUserRated = UserContextCacheImpl.getInstance().hasRated(ratings.getItemId());

        setupUiComponents(hasUserRated);
        int reviewsCompleted = ratings.getRatingReviews();

        mRatingCardBody.setText(ratings.getItemTitle());
        // The cast truncates, so an average of 3.8 lights 3 stars while the text below still reads
        // "3.8".
        mAverageRating.setRating((int) ratings.getAverageRating());
        mUserRating.setDrawableColor(UIUtils.getPrimaryColor(mContext), Color.GRAY);
        // Concatenating with an empty string turns the double into its decimal text, e.g. 4.0
        // becomes "4.0".
        mAverageRatingText.setText("" + ratings.getAverageRating());
        mAverageRatingText.setTextColor(UIUtils.getPrimaryColor(mContext));
        // The count is passed twice: once to choose the plural form (1 picks the singular, 5 the
        // plural) and once to fill the number into it.
        mNumReviews.setText(getResources().getQuantityString(R.plurals.reviews_, reviewsCompleted, reviewsCompleted));
        // The user's stars start empty on every render, whatever they showed before.
        mUserRating.setRating(0);
        mUserRating.setTrackerData("activities", null, null, null);
        // The impression metric truncates the average to an int, the same way the stars do.
        MetricBuilder.create().setMetricType("impression").setIdentifier("rateSessionCard").addMetadata("ItemId",ratings.getItemId()).addMetadata("Rating",(int)ratings.getAverageRating()).addMetadata("Count",ratings.getRatingReviews()).track();
        mUserRating.setOnRatingChangeListener(new DDRatingBar.OnRatingChangeListener() {

            @Override
            public void onRatingChanged(int rating) {
                // The card switches to the thank-you state at once, without waiting for the review
                // post to finish.
                setupUiComponents(true);
                // The comment is always empty here, so only the star value is sent.
                submitFullReview(rating, "", ratings.getItemId());
            }
        });
    }

    /**
     * Shows one of two exclusive states: rated shows only the thank-you button, while unrated
     * shows the rate layout, body, separator and user stars. The average and count views are not
     * touched, so they stay as they are in both states.
     */
    private void setupUiComponents(boolean hasUserRated) {
        int reviewViewVisibility = hasUserRated ? View.VISIBLE : View.GONE;
        int reviewCardContentVisibility = !hasUserRated ? View.VISIBLE : View.GONE;

        mRateSessionLayout.setVisibility(reviewCardContentVisibility);
        mRatingCardBody.setVisibility(reviewCardContentVisibility);
        mViewSeparator.setVisibility(reviewCardContentVisibility);
        mUserRating.setVisibility(reviewCardContentVisibility);
        mThankYouButton.setVisibility(reviewViewVisibility);

        if (hasUserRated) {
            // In the rated state the button is tinted with the primary colour and made
            // unclickable, so it serves only as a message.
            mThankYouButton.setTextColor(UIUtils.getPrimaryColor(mContext));
            mThankYouButton.setClickable(false);
        }
    }

    private void submitFullReview(int rating, String comment, String ratedItemId) {
        // A new Reviewer is built for each submission from the application context, not from this
        // view's context.
        Reviewer reviewer = new Reviewer(mContext.getApplicationContext());
        reviewer.postReview(ratedItemId, rating, comment);
    }
}
