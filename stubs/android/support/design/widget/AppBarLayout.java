/*
 * Stand-in for android.support.design.widget.AppBarLayout (com.android.support:design, not served).
 * Only the members the app calls: the constructor a layout inflater calls, OnOffsetChangedListener and add/removeOnOffsetChangedListener.
 * It is a vertical LinearLayout; nothing scrolls it away, so its offset stays 0, and each layout pass tells the
 * listeners that offset, as the real one does after layout.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    private final List<OnOffsetChangedListener> mListeners = new ArrayList<>();
    /**
     * Always 0 here. The real layout's offset turns negative as it scrolls away.
     */
    private int mOffset = 0;

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (OnOffsetChangedListener listener : new ArrayList<>(mListeners)) {
            listener.onOffsetChanged(this, mOffset);
        }
    }
}
