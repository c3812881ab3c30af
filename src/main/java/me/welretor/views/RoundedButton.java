package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import me.welretor.ui.util.UIUtils;

/**
 * A pill-shaped choice button in the event's primary colour: outlined with coloured text when not chosen, filled
 * with white text when chosen (e.g. the qualification of a lead).
 */
public class RoundedButton extends Button {

    private static final int STROKE_DP = 1;
    private static final int RADIUS_DP = 24;

    private int mColor;

    public RoundedButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public RoundedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor the button is drawn in dark grey instead of the event colour.
        mColor = isInEditMode() ? Color.DKGRAY : UIUtils.getPrimaryColor(context);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        // Every button starts not chosen. mColor must be set before this line, because the text
        // and the stroke both use it.
        setUnselected();
    }

    /**
     * Shows the button as the chosen one.
     */
    public void setSelected() {
        // View's own selected state; this no-argument method only adds the look.
        setSelected(true);
        // Each call builds a new drawable, so two buttons never share one shape.
        setBackgroundDrawable(createShape(mColor));
        setTextColor(Color.WHITE);
    }

    /**
     * Shows the button as not chosen.
     */
    public void setUnselected() {
        setSelected(false);
        setBackgroundDrawable(createShape(Color.TRANSPARENT));
        setTextColor(mColor);
    }

    /**
     * @param listener what a tap does
     */
    public void handleClick(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    private GradientDrawable createShape(int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        // The outline always uses the event colour, so it still shows when the fill is
        // transparent.
        shape.setStroke(dp(STROKE_DP), mColor);
        shape.setCornerRadius(dp(RADIUS_DP));
        return shape;
    }

    private int dp(int value) {
        // The cast rounds down: at density 1.5, 1dp gives 1px and 24dp gives 36px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
