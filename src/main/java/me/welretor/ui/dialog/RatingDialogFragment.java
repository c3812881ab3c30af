/*
 * Reads the item from its arguments and the user's previous rating from UserContextCacheImpl. The
 * chosen star count is kept in mRating, which the rating bar's listener updates and
 * onSaveInstanceState preserves. The submit button gets its own click listener in onShow, so a
 * refused submit leaves the dialog open. A successful submit posts through Reviewer, tracks a
 * metric and dismisses the dialog.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.action.Reviewer;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.DDRatingBar;

/**
 * Rates and reviews an item: stars and an optional comment, prefilled with the user's earlier review. Submitting
 * without stars is refused; otherwise the review is posted.
 */
public class RatingDialogFragment extends DialogFragment {

    private static final String ARG_ITEM = "item";
    private static final String STATE_RATING = "rating";

    private Item mItem;
    private int mRating;

    public static RatingDialogFragment createInstance(Item item) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ITEM, item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mItem = (Item) getArguments().getSerializable(ARG_ITEM);
        // The cached earlier rating, or null when the user has not rated this item.
        ItemRating oldRating = UserContextCacheImpl.getInstance().getRating(mItem.getId());
        // Saved state comes first, then the earlier rating, else 0; a value of 0 means no stars
        // and blocks submit.
        mRating = savedInstanceState != null ? savedInstanceState.getInt(STATE_RATING)
                : (oldRating != null ? oldRating.getRating() : 0);

        View view = getActivity().getLayoutInflater().inflate(R.layout.rating_dialog, null);
        final DDRatingBar ratingBar = (DDRatingBar) view.findViewById(R.id.rating_dialog_rating_bar);
        final EditText commentText = (EditText) view.findViewById(R.id.rating_dialog_comment);
        ratingBar.setDrawableColor(UIUtils.getPrimaryColor(getActivity()), getResources().getColor(R.color.text_color));
        ratingBar.setRating(mRating);
        ratingBar.setOnRatingChangeListener(new DDRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(int rating) {
                mRating = rating;
            }
        });
        // Prefilled only in a fresh dialog, so after recreation the cached comment does not
        // overwrite what the user typed.
        if (savedInstanceState == null && oldRating != null && oldRating.getComments() != null) {
            commentText.setText(oldRating.getComments());
        }

        // The positive button gets a null listener here, because the real one needs the button,
        // which exists only once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mItem.getName())
                .setView(view)
                .setPositiveButton(R.string.submit, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // This listener replaces the button's automatic dismissal, so the dialog closes
                // only when submit returns true.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The comment is trimmed before posting; the empty string is passed when
                        // nothing was typed.
                        if (submit(commentText.getText().toString().trim())) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the stars are saved here; the comment field is not refilled from the cache after
        // recreation.
        outState.putInt(STATE_RATING, mRating);
    }

    private boolean submit(String comment) {
        // Zero or less means no stars were chosen: a toast asks for a rating and the dialog stays
        // open.
        if (mRating <= 0) {
            Toast.makeText(getActivity(), R.string.please_select_a_rating, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Uses the application context, which outlives the activity after the dialog has closed.
        new Reviewer(getActivity().getApplicationContext()).postReview(mItem.getId(), mRating, comment);
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitReview")
                .addMetadata("ItemId", mItem.getId())
                .addMetadata("Rating", mRating)
                .track();
        // Returning true lets the onShow listener dismiss the dialog.
        return true;
    }
}
