/*
 * Stand-in for android.support.v7.widget.CardView (com.android.support:cardview-v7, not served).
 * Only what the app uses: the constructor a layout inflater calls. It is a plain FrameLayout holding the card's
 * content; the rounded corners and elevation shadow of the real card are not drawn.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
