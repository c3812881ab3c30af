/*
 * Stand-in for com.google.maps.android.ui.IconGenerator (android-maps-utils; the served one needs the Google Play
 * services maps classes, which are not served for the support library). Only the member the app calls:
 * makeIcon(text), a bitmap of the text on a white label, sized to the text.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class IconGenerator {

    private static final float TEXT_SIZE_SP = 14f;
    private static final int PADDING_DP = 6;

    private final float mDensity;

    public IconGenerator(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mDensity = density > 0 ? density : 1f;
    }

    public Bitmap makeIcon(CharSequence text) {
        String label = text == null ? "" : text.toString();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE_SP * mDensity);

        int padding = Math.round(PADDING_DP * mDensity);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        int width = Math.max(1, (int) Math.ceil(paint.measureText(label)) + 2 * padding);
        int height = Math.max(1, textHeight + 2 * padding);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(label, padding, padding - metrics.ascent, paint);
        return bitmap;
    }
}
