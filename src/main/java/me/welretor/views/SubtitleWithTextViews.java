/*
 * A vertical LinearLayout whose first child is always a bold, upper-case title view, hidden until
 * a non-empty title is set. configureTextViews rebuilds every child after the title from a map of
 * configs to click listeners. Each entry is a 16sp text view with its icon on the left, 8dp
 * padding on every side and its own listener.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import me.welretor.ui.util.UIUtils;

/**
 * A titled group of tappable entries (text with an icon) of a profile: info, links, actions.
 */
public class SubtitleWithTextViews extends LinearLayout {

    private static final int PADDING_DP = 8;

    private final TextView mTitleView;

    public SubtitleWithTextViews(Context context) {
        this(context, null);
    }

    public SubtitleWithTextViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setAllCaps(true);
        int padding = UIUtils.convertDPtoPX(PADDING_DP, context);
        // The bottom padding is half of the other sides: 8dp above, left and right, 4dp below.
        mTitleView.setPadding(padding, padding, padding, padding / 2);
        mTitleView.setVisibility(GONE);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        // A null or empty title sets the view to GONE, so it takes no space.
        mTitleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Replaces the entries with one per config, in the map's order; a tap on an entry calls its listener.
     */
    public void configureTextViews(Map<SubtitleTextConfig, View.OnClickListener> configs) {
        // Child 0 is the title and is kept, and every view from index 1 on is removed, so repeated
        // calls don't pile up entries. With no entries the count is 1 and nothing is removed.
        removeViews(1, getChildCount() - 1);
        int padding = UIUtils.convertDPtoPX(PADDING_DP, getContext());
        // Entries follow the map's iteration order: a LinkedHashMap keeps insertion order, a
        // HashMap gives no fixed order.
        for (Map.Entry<SubtitleTextConfig, View.OnClickListener> entry : configs.entrySet()) {
            SubtitleTextConfig config = entry.getKey();
            TextView textView = new TextView(getContext());
            textView.setText(config.getText());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding, padding, padding, padding);
            // A null icon leaves the left drawable empty.
            textView.setCompoundDrawablesWithIntrinsicBounds(config.getIcon(), null, null, null);
            textView.setCompoundDrawablePadding(padding);
            textView.setOnClickListener(entry.getValue());
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
