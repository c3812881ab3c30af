package me.welretor.ui.confirmationcard;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the confirmation cards beside the current one, so that the neighbours peek in smaller at the
 * edges of the pager.
 */
public class ConfirmationCardPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // Pages beyond one page away count as one away. Example: position -0.5 gives scale 0.925
        // and alpha 0.75; at ±1 or beyond, 0.85 and 0.5.
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
