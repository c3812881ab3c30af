package me.welretor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * The app's toolbar (the support action bar of every screen). It lies over the top of the content and can slide up
 * out of sight and back (the agenda hides it while its My Agenda panel is open).
 */
public class DDToolbar extends Toolbar {

    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Told when the toolbar has slid back into sight.
     */
    public interface DDToolBarAnimationListener {
        void onAnimationEnd();
    }

    public DDToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the height of the toolbar: its laid out height, or the theme's action bar size before layout
     */
    public int getToolbarHeight() {
        if (getHeight() > 0) {
            return getHeight();
        }
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.actionBarSize});
        try {
            // 0 when the theme defines no actionBarSize.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            // The finally releases the TypedArray even though the value is returned from inside
            // the try.
            a.recycle();
        }
    }

    /**
     * Slides the toolbar up out of sight.
     */
    public void hide() {
        // Cancelling first makes a running show() see the cancel, so its listener is not called.
        animate().cancel();
        // The listener set by show() stays on the animator, so it is cleared here.
        animate().translationY(-getToolbarHeight()).setDuration(ANIMATION_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator()).setListener(null).start();
    }

    /**
     * Slides the toolbar back into sight; the listener (may be null) is told when it is there.
     */
    public void show(final DDToolBarAnimationListener listener) {
        animate().cancel();
        animate().translationY(0).setDuration(ANIMATION_DURATION_MS).setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // One flag per show(). A show cut short by hide() or by another show() still
                    // gets onAnimationEnd, after onAnimationCancel, and must not call back.
                    private boolean mCanceled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears itself so that later animations on this view do not run this
                        // listener.
                        animate().setListener(null);
                        if (!mCanceled && listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                }).start();
    }
}
