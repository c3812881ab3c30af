package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of five faces, from unhappy (1) to very happy (5), for the satisfaction question of a session. Tapping a face
 * answers (once) and the listener is told the rating.
 */
public class DDSmileyBar extends LinearLayout {

    public static final int MAX_RATING = 5;
    private static final String[] FACES = {"\uD83D\uDE1E", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE00"};
    private static final int FACE_SIZE_SP = 30;
    private static final float UNSELECTED_ALPHA = 0.35f;

    /**
     * Told when the user taps a face.
     */
    public interface OnRatingChangeListener {
        void onRatingChanged(int rating);
    }

    private final TextView[] mFaces = new TextView[MAX_RATING];
    private OnRatingChangeListener mListener;
    private int mSelectedRating = 0;
    private boolean mEnabled = true;

    public DDSmileyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        initViews(context, true);
    }

    /**
     * Shows the faces anew, all selectable when enabled; otherwise they only show the rating given.
     */
    public void initViews(Context context, boolean enabled) {
        mEnabled = enabled;
        // Only an enabled reset clears the rating; initViews with false keeps the given rating
        // shown.
        if (enabled) {
            mSelectedRating = 0;
        }
        // Removes the old faces so a second call does not add another row.
        removeAllViews();
        for (int i = 0; i < MAX_RATING; i++) {
            final int rating = i + 1;
            TextView face = new TextView(context);
            face.setText(FACES[i]);
            face.setTextColor(Color.BLACK);
            face.setTextSize(TypedValue.COMPLEX_UNIT_SP, FACE_SIZE_SP);
            face.setGravity(Gravity.CENTER);
            face.setContentDescription(String.valueOf(rating));
            face.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFaceTapped(rating);
                }
            });
            mFaces[i] = face;
            // Zero width with weight 1 gives the five faces equal widths.
            addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        updateFaces();
    }

    private void onFaceTapped(int rating) {
        if (!mEnabled) {
            return;
        }
        // This disables the bar before the listener is told, so only the first tap answers.
        setUserSelectedRating(rating);
        if (mListener != null) {
            mListener.onRatingChanged(rating);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows the rating the user gave; the faces can no longer be tapped.
     */
    public void setUserSelectedRating(int rating) {
        mSelectedRating = Math.max(0, Math.min(MAX_RATING, rating));
        mEnabled = false;
        updateFaces();
    }

    private void updateFaces() {
        for (int i = 0; i < MAX_RATING; i++) {
            TextView face = mFaces[i];
            if (face == null) {
                continue;
            }
            // With no rating, all faces are full when enabled and dim when not. With a rating only
            // its face is full, e.g. 4 makes the fourth face alpha 1 and the others 0.35.
            boolean highlighted = mSelectedRating == 0 ? mEnabled : mSelectedRating == i + 1;
            face.setAlpha(highlighted ? 1f : UNSELECTED_ALPHA);
            // Faces are clickable only while the bar is enabled.
            face.setClickable(mEnabled);
        }
    }
}
