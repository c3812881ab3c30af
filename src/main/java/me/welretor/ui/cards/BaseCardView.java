package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.welretor.R;

/**
 * Base of the app's cards: a vertical container drawn on the card background, that the subclasses fill with
 * their own layout.
 */
public class BaseCardView extends LinearLayout {

    public BaseCardView(Context context) {
        // Every constructor ends in the three-argument one, so orientation and background are
        // always set.
        this(context, null);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        // A subclass that sets its own background replaces this one.
        setBackgroundResource(R.drawable.card_background);
    }
}
