/*
 * Stacks an inner Button and a small indeterminate ProgressBar, both centred, in a FrameLayout so
 * the spinner can sit over the button. setData gives the button its text, a state-list background
 * built from one colour, and its click listener. Enabling, click listeners and performClick are
 * passed on to the inner Button, which is the view that gets the taps. showProgress stores the
 * text and blanks it; hideProgress puts it back.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A button in a given colour (usually the event's primary colour) with white text, a darker shade while pressed
 * and a spinner that can stand in for its text while its action runs.
 */
public class ColoredButton extends FrameLayout {

    /**
     * Multiplies the HSV value (brightness) of the pressed shade, so a value of 1.0 becomes 0.8.
     */
    private static final float PRESSED_BRIGHTNESS = 0.8f;
    private static final int CORNER_RADIUS_DP = 2;
    /**
     * 0x80 is 128 of 255, about half opacity, used for the disabled shade.
     */
    private static final int DISABLED_ALPHA = 0x80;

    private final Button mButton;
    private final ProgressBar mProgressBar;
    /**
     * Holds the label only while the spinner shows and is null otherwise.
     */
    private CharSequence mTextBeforeProgress;

    public ColoredButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mButton = new Button(context);
        mButton.setTextColor(Color.WHITE);
        mButton.setGravity(Gravity.CENTER);
        mButton.setAllCaps(false);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * @param text    the button's text
     * @param color   the button's colour
     * @param onClick what a tap does
     */
    public void setData(String text, int color, View.OnClickListener onClick) {
        mButton.setText(text);
        setButtonColor(color);
        mButton.setOnClickListener(onClick);
    }

    private void setButtonColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: pure red has HSV (0, 1, 1); its value becomes 0.8, which gives about 0xCC0000
        // with the original alpha.
        hsv[2] *= PRESSED_BRIGHTNESS;
        int pressedColor = Color.HSVToColor(Color.alpha(color), hsv);
        // Keeps the RGB bits and swaps in the disabled alpha, e.g. 0xFF2196F3 becomes 0x802196F3.
        int disabledColor = (color & 0x00FFFFFF) | (DISABLED_ALPHA << 24);

        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches. Listing disabled first keeps a
        // disabled button dim even while pressed. The empty state set matches everything, so it
        // must come last as the fallback.
        background.addState(new int[]{-android.R.attr.state_enabled}, createShape(disabledColor));
        background.addState(new int[]{android.R.attr.state_pressed}, createShape(pressedColor));
        background.addState(new int[]{}, createShape(color));
        mButton.setBackgroundDrawable(background);
    }

    private GradientDrawable createShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is converted from dp to pixels with the current display metrics. Each state
        // gets its own GradientDrawable.
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
                getResources().getDisplayMetrics()));
        return shape;
    }

    /**
     * Puts an icon (tinted like the text) left of the text.
     */
    public void setDrawableLeft(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the colour filter does not spread to
            // other drawables loaded from the same resource.
            drawable = drawable.mutate();
            // The tint uses the text colour at the time of the call; a later text colour change
            // does not retint the icon.
            drawable.setColorFilter(mButton.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
        }
        mButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // 8 dp between the icon and the text, converted to whole pixels.
        mButton.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
    }

    public void setFontFamily(String fontFamily) {
        mButton.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
    }

    /**
     * @param size the text size in scaled pixels
     */
    public void setTextSize(float size) {
        mButton.setTextSize(size);
    }

    public void setText(CharSequence text) {
        mButton.setText(text);
    }

    public void setMaxLines(int maxLines) {
        mButton.setMaxLines(maxLines);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling only the frame would leave the inner Button, and so its disabled background
        // state, unchanged.
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener goes to the inner Button because it fills the width and takes the taps.
        mButton.setOnClickListener(listener);
    }

    @Override
    public boolean performClick() {
        // Forwarded so that programmatic clicks reach the same listener as taps.
        return mButton.performClick();
    }

    /**
     * Shows the spinner in place of the text and ignores taps until {@link #hideProgress()}.
     */
    public void showProgress() {
        // The guard makes repeated calls harmless; without it a second call would store the empty
        // text and lose the label.
        if (mProgressBar.getVisibility() != VISIBLE) {
            mTextBeforeProgress = mButton.getText();
            mButton.setText("");
            mButton.setClickable(false);
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgressBar.getVisibility() == VISIBLE) {
            mProgressBar.setVisibility(GONE);
            mButton.setClickable(true);
            // The stored text comes back only if the label is still empty, so text set with
            // setText during progress is kept.
            if (mButton.getText().length() == 0 && mTextBeforeProgress != null) {
                mButton.setText(mTextBeforeProgress);
            }
            // Cleared so that a later progress cycle cannot bring back an old label.
            mTextBeforeProgress = null;
        }
    }
}
