package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds a screen's content (under the toolbar, which lies over its top padding).
 */
public class DDContentFragmentContainer extends FrameLayout {

    public DDContentFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the full height of the frame, its top padding (the toolbar's place) included
     */
    public int getContainerHeight() {
        // getHeight() includes the top padding, and it is 0 before layout.
        return getHeight();
    }
}
