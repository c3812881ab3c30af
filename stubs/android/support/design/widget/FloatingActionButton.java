/*
 * Stand-in for android.support.design.widget.FloatingActionButton (com.android.support:design, not served).
 * Only the members the app calls: the three-argument constructor and hide(). It is a plain ImageButton that
 * hides; the tint and scale type come from ImageButton/View.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
