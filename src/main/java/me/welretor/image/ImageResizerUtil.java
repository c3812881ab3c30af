package me.welretor.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.util.DDLog;

/**
 * Decodes images no bigger than needed: the sample size is the largest power of two that keeps the image at least
 * the requested size, and when memory runs out the decoding is retried at half the resolution each time
 * ("selective back-off").
 */
public final class ImageResizerUtil {

    private static final String TAG = Utils.getLoggerTag(ImageResizerUtil.class);

    /** How many times the sample size is doubled after running out of memory before giving up. */
    private static final int MAX_BACKOFF_STEPS = 4;

    private ImageResizerUtil() {
    }

    /**
     * Decodes the whole stream at full resolution, backing off when memory runs out.
     *
     * @return the bitmap, or null when it can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFileWithSelectiveBackoff(InputStream inputStream) throws IOException {
        // Sample size 1 is full resolution; each time memory runs out it goes to 2, 4, 8, then 16
        // before giving up.
        return decodeWithBackoff(readAll(inputStream), 1);
    }

    /**
     * Decodes the stream scaled down towards the requested size, backing off when memory runs out.
     *
     * @return the bitmap, or null when it can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFileWithSelectiveBackoff(InputStream inputStream, int reqWidth,
                                                                        int reqHeight) throws IOException {
        // The stream can be read only once, so it is buffered whole: the bounds pass and every
        // decode attempt reuse the same bytes.
        byte[] data = readAll(inputStream);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixel memory is allocated in this pass.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return decodeWithBackoff(data, calculateInSampleSize(bounds, reqWidth, reqHeight));
    }

    /**
     * Decodes the image file scaled down towards the requested size.
     *
     * @return the bitmap, or null when the file can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // At most MAX_BACKOFF_STEPS + 1 = 5 attempts; starting from a sample size of 2 they run 2,
        // 4, 8, 16, 32, then null is returned.
        for (int step = 0; step <= MAX_BACKOFF_STEPS; step++) {
            // A fresh Options, so inJustDecodeBounds from the bounds pass does not carry over into
            // the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try {
                // A file that can't be decoded returns null here at once; only an OutOfMemoryError
                // leads to another attempt.
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                DDLog.w(TAG, "Out of memory decoding " + path + " at 1/" + sampleSize + ", backing off");
                sampleSize *= 2;
            }
        }
        return null;
    }

    /**
     * @return the largest power of two that, dividing both sides, keeps the image at least reqWidth x reqHeight
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Stays 1 when a requested side is 0 or negative, or when both sides already fit within
        // the request.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while both halved sides still reach the request. For 4000x3000 and 1000x750:
            // 2000/1 >= 1000 and 1500/1 >= 750 give 2, 2000/2 and 1500/2 still reach it and give
            // 4, then 2000/4 < 1000 stops at 4 (1000x750).
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeWithBackoff(byte[] data, int initialSampleSize) {
        int sampleSize = initialSampleSize;
        for (int step = 0; step <= MAX_BACKOFF_STEPS; step++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (OutOfMemoryError e) {
                DDLog.w(TAG, "Out of memory decoding an image at 1/" + sampleSize + ", backing off");
                sampleSize *= 2;
            }
        }
        return null;
    }

    /**
     * Throws IOException for a null stream; reads to the end and leaves closing the stream to the
     * caller.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("No image stream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Utils.IO_BUFFER_SIZE];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
