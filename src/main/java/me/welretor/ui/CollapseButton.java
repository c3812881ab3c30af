/*
 * TextView that acts as a toggle: it starts collapsed with the "show more" text. Each click flips
 * the state, changes the text, and then calls onCollapse or onExpand on the listener according to
 * the new state; with no listener set only the text changes.
 */
package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A "show more" / "show less" toggle under a card's list: collapsed at first; each tap switches and tells the
 * listener.
 */
public class CollapseButton extends TextView implements View.OnClickListener {

    private static final int PADDING_DP = 12;

    /**
     * Told when the button switches.
     */
    public interface OnCollapseListener {
        void onCollapse();

        void onExpand();
    }

    private boolean mCollapsed = true;
    private OnCollapseListener mListener;

    public CollapseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 12 dp is turned into pixels for the current screen density and used on all four sides.
        int padding = UIUtils.convertDPtoPX(PADDING_DP, context);
        setPadding(padding, padding, padding, padding);
        // The layout editor preview skips the theme color lookup.
        if (!isInEditMode()) {
            setTextColor(UIUtils.getPrimaryColor(context));
        }
        setOnClickListener(this);
        updateText();
    }

    public void setOnCollapseListener(OnCollapseListener listener) {
        mListener = listener;
    }


    @Override
    public void onClick(View v) {
        // The state flips before the listener is called. Starting collapsed, the first tap shows
        // "show less" and calls onExpand.
        mCollapsed = !mCollapsed;
        updateText();
        if (mListener != null) {
            if (mCollapsed) {
                mListener.onCollapse();
            } else {
                mListener.onExpand();
            }
        }
    }

    private void updateText() {
        setText(mCollapsed ? R.string.show_more : R.string.show_less);
    }
}
