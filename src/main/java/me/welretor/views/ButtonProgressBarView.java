package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An icon button that shows a spinner in its place while its action runs (like, bookmark).
 */
public class ButtonProgressBarView extends FrameLayout {

    private final ImageView mImageView;
    private final ProgressBar mProgressBar;

    public ButtonProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        // The spinner starts GONE, so until showProgress the frame is sized by the icon alone.
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Sets the icon and what a tap does (a null listener keeps the current one).
     */
    public void createImageViewButton(Drawable icon, View.OnClickListener listener) {
        mImageView.setImageDrawable(icon);
        // A null listener leaves the current one in place, so the icon can be changed without
        // rebinding the tap.
        if (listener != null) {
            setOnClickListener(listener);
        }
    }

    public void createImageViewButton(int iconRes, View.OnClickListener listener) {
        createImageViewButton(getResources().getDrawable(iconRes), listener);
    }

    /**
     * Shows the icon; the button can be tapped.
     */
    public void showButton() {
        mProgressBar.setVisibility(GONE);
        mImageView.setVisibility(VISIBLE);
        setClickable(true);
    }

    /**
     * Shows the spinner; taps are ignored until {@link #showButton()}.
     */
    public void showProgress() {
        // INVISIBLE rather than GONE, because the frame skips GONE children when it measures. The
        // icon's space is kept and the button keeps its size while the spinner shows.
        mImageView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        // Taps on the frame go to the listener set by createImageViewButton. Turning clickable off
        // blocks them until showButton turns it on again.
        setClickable(false);
    }
}
