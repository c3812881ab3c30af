/*
 * Draws a bitmap as a circle through a BitmapShader whose matrix is set again on every bounds
 * change. The matrix scales the bitmap's shorter side to the circle's diameter and centres it, so
 * the longer side is cut off evenly. draw() then fills the circle and, if the border width is
 * above zero, strokes a ring on top. The intrinsic size is fixed in the constructor, so
 * wrap_content layouts size to it.
 */
package me.welretor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn as a circle (centre-cropped to a square of the container's smaller side), with an optional white
 * border of the given width.
 */
public class CircularDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final Paint mBorderPaint;
    private final int mBorderWidth;
    private final int mSize;

    public CircularDrawable(Bitmap bitmap, int borderWidth, int containerMinDimen) {
        mBitmap = bitmap;
        mBorderWidth = Math.max(0, borderWidth);
        // With containerMinDimen 0 or less, a 200x100 bitmap gets an intrinsic size of 100.
        mSize = containerMinDimen > 0 ? containerMinDimen : Math.min(bitmap.getWidth(), bitmap.getHeight());

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int side = Math.min(bounds.width(), bounds.height());
        // Example: bounds 100x100 and a 400x200 bitmap give scale 0.5, so the bitmap is drawn
        // 200x100. The x shift is (100 - 200) / 2 = -50 and the y shift is 0, so the circle shows
        // the middle 100x100.
        float scale = (float) side / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        // The shader keeps this matrix, so draw() relies on setBounds having already run this
        // method.
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so drawing at radius minus half the width keeps the
            // ring inside the fill. Example: radius 50 and width 4 put the path at 48, and the
            // ring covers 46 to 50.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill paint takes the alpha; the border paint keeps its own.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
