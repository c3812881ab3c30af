/*
 * Binds one ItemRating to the child views looked up in onFinishInflate: the reviewer's picture and
 * name, the star value and the comment text. setData must come after inflation because it uses
 * those fields directly.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.ItemRating;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * One review of an item in the reviews list: who wrote it, the stars given and the review's text.
 * It is the root view of R.layout.review_card_layout.
 */
public class ReviewCardView extends BaseCardView {

    private CircularPersonView mReviewerImage;
    private TextView mReviewerName;
    private RatingBar mRating;
    private TextView mComments;

    public ReviewCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children are found once here, so setData does not search for them on every call.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mReviewerImage = (CircularPersonView) findViewById(R.id.review_card_user_image);
        mReviewerName = (TextView) findViewById(R.id.review_card_user_name);
        mRating = (RatingBar) findViewById(R.id.review_card_rating);
        mComments = (TextView) findViewById(R.id.review_card_comments);
    }

    /**
     * Each branch sets visibility or text for the reviewer and the comment, so a reused card never
     * shows the previous review's reviewer or comment.
     */
    public void setData(ItemRating rating, String viewTrackerConstant) {
        User reviewer = rating.getSource();
        if (reviewer != null) {
            mReviewerImage.setVisibility(View.VISIBLE);
            mReviewerImage.setUserData(reviewer, CircularPersonView.TYPE_ATTENDEE, viewTrackerConstant);
            mReviewerName.setText(reviewer.createUserViewName());
        } else {
            mReviewerImage.setVisibility(View.GONE);
            mReviewerName.setText(null);
        }

        // The star value is set for every review, whoever wrote it.
        mRating.setRating(rating.getRating());

        // A comment of only spaces counts as blank and hides the text view instead of showing an
        // empty line.
        if (StringUtils.isNotBlank(rating.getComments())) {
            mComments.setVisibility(View.VISIBLE);
            mComments.setText(rating.getComments());
        } else {
            mComments.setVisibility(View.GONE);
        }
    }
}
