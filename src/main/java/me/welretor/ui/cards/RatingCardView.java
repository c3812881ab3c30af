/*
 * Shows the current user's star rating and review text for one item, optionally with the item's
 * average rating, and keeps them in step with UserContextCacheImpl. setItemData stores the item
 * fields, reads the user's rating from the cache and draws it. While the view is attached it is
 * registered as a cache listener, so each cache update redraws from the stored item id. Changing
 * the stars posts a review through Reviewer, the edit button opens RatingDialogFragment, and a
 * one-time impression metric can be sent when the card is filled.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

import me.welretor.R;
import me.welretor.action.Reviewer;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.ui.dialog.RatingDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.DDRatingBar;

import org.apache.commons.lang3.StringUtils;

public class RatingCardView extends BaseCardView implements UserContextCacheListener {

    private DDRatingBar mUserRating;
    private TextView mAverageRatingText;
    private DDRatingBar mAverageRating;
    private TextView mNumberOfRatings;
    private TextView mRatingTextTextView;
    private Context mContext;
    private Button mEditButton;
    private String mItemId;
    private String mItemName;
    private String mListId;
    private String mViewTrackerConstant;
    /**
     * Set when the first impression is sent, so later setItemData calls on this view send no
     * further impression.
     */
    private boolean mHasBeenTracked = false;

    // -------------------------------------
    // constructors
    // -------------------------------------
    public RatingCardView(Context context) {
        this(context,null);
    }

    public RatingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    // -------------------------------------
    // public methods
    // -------------------------------------
    public void setItemData(@NonNull String itemId,
                            @NonNull String itemName,
                            @Nullable String listId,
                            @Nullable String viewTrackerConstant,
                            @Nullable String impressionTrackerConstant) {

        mItemId = itemId;
        mItemName = itemName;
        mListId = listId;
        mViewTrackerConstant = viewTrackerConstant;

        // A missing cache entry becomes a zero rating with null comments, so updateViews always
        // receives an object.
        ItemRating rating = getRatingFromUserContextCache(mItemId);
        updateViews(rating);

        // A blank impressionTrackerConstant skips impression tracking entirely.
        if(StringUtils.isNotBlank(impressionTrackerConstant)) {
            trackCardImpression(rating, impressionTrackerConstant);
        }
    }

    /**
     * Both values must be positive for the average block to be shown, e.g. an average of 4.36 from
     * 12 ratings fills four stars and shows the text 4.4; otherwise these views are left
     * untouched.
     */
    public void setMetaRatingData(int numRatings, double avgRating) {

        if(avgRating > 0 && numRatings > 0) {
            mAverageRating.setRating(Math.round((float)avgRating));
            mAverageRatingText.setText(new DecimalFormat("0.0").format(avgRating));
            mNumberOfRatings.setText(getResources().getString(R.string.x_ratings,numRatings));

            mAverageRating.setVisibility(View.VISIBLE);
            mAverageRatingText.setVisibility(View.VISIBLE);
            mNumberOfRatings.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------------------
    // overriden methods
    // -------------------------------------
    @Override
    public void userContextCacheUpdated() {
        // Until setItemData has stored an item there is nothing to look up, so cache updates are
        // ignored.
        if (mItemId != null && mItemName != null) {
            ItemRating rating = getRatingFromUserContextCache(mItemId);
            updateViews(rating);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each addListener on attach is paired with a removeListener on detach, so redraws from
        // the cache happen only while the view is attached.
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserContextCacheImpl.getInstance().removeListener(this);
    }

    // -------------------------------------
    // private methods
    // -------------------------------------
    private void updateViews(ItemRating rating) {
        setUserRating(rating);
        // The listener is replaced on each redraw; a star change submits the new rating together
        // with the comment text currently displayed.
        mUserRating.setOnRatingChangeListener(new DDRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(int rating) {
                submitFullReview(rating, mRatingTextTextView.getText().toString(), mItemId);
            }
        });
        mUserRating.setTrackerData(mViewTrackerConstant, mItemId, mListId, rating.getComments());

        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires this view's context to be a FragmentActivity.
                FragmentActivity activity = (FragmentActivity) mContext;
                // The dialog receives a minimal Item carrying only name, id and list id.
                Item item = new Item();
                item.setName(mItemName);
                item.setId(mItemId);
                item.setListId(mListId);
                RatingDialogFragment ratingDialog = RatingDialogFragment.createInstance(item);
                ratingDialog.show(activity.getSupportFragmentManager(), "RatingDialogFragment");
            }
        });
    }

    private void setup() {
        // Inflating with this as root attaches the layout directly to the card, so findViewById
        // below searches it.
        inflate(mContext, R.layout.rating_card, this);

        mUserRating = (DDRatingBar) findViewById(R.id.rating_card_user_rating);
        mAverageRatingText = (TextView) findViewById(R.id.rating_card_average_rating_text);
        mAverageRating = (DDRatingBar) findViewById(R.id.rating_card_average_rating_stars);
        mNumberOfRatings = (TextView) findViewById(R.id.rating_card_number_of_ratings_text);
        mRatingTextTextView = (TextView) findViewById(R.id.rating_card_rating_text_text_view);
        mEditButton = (Button) findViewById(R.id.rating_card_edit_button);

        int primaryColor = UIUtils.getPrimaryColor(mContext);

        mEditButton.setTextColor(primaryColor);
    }

    private void setUserRating(ItemRating rating) {
        mUserRating.setRating(rating.getRating());
        mRatingTextTextView.setText(rating.getComments());

        // Blank comments hide the text view and switch the button label to add_a_review.
        if(StringUtils.isNotBlank(rating.getComments())) {
            mRatingTextTextView.setVisibility(View.VISIBLE);
            mEditButton.setText(R.string.edit_your_review);

        } else {
            mRatingTextTextView.setVisibility(View.GONE);
            mEditButton.setText(R.string.add_a_review);
        }
    }

    private void submitFullReview(int rating, String comment, String itemId) {
        // Reviewer is built with the application context rather than the view's context.
        Reviewer reviewer = new Reviewer(mContext.getApplicationContext());
        reviewer.postReview(itemId, rating, comment);
    }

    private ItemRating getRatingFromUserContextCache(String itemId) {
        ItemRating rating = UserContextCacheImpl.getInstance().getRating(itemId);
        return rating == null ? new ItemRating(0,null) : rating;
    }

    private void trackCardImpression(@Nullable ItemRating userRating, String impressionTrackingConstant) {
        // An impression needs a non-blank item id and view tracker constant, a rating object, and
        // no earlier impression from this view.
        if(StringUtils.isNotBlank(mItemId) &&
            StringUtils.isNotBlank(mViewTrackerConstant) &&
            userRating != null &&
            !mHasBeenTracked) {

            mHasBeenTracked = true;

            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier(impressionTrackingConstant)
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("Rating", userRating.getRating() == 0 ? null : userRating.getRating())
                    .track();
        }
    }
}
