package me.welretor.util;

import android.util.Log;

/**
 * The app's logger: every message goes through {@link android.util.Log} under the given tag, or under
 * {@link #DEFAULT_TAG} when no tag is given.
 */
public final class DDLog {

    /**
     * Used whenever a caller passes a null or empty tag.
     */
    public static final String DEFAULT_TAG = "WelreTor";

    private DDLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tagOf(tag), textOf(message));
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tagOf(tag), textOf(message), throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tagOf(tag), textOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tagOf(tag), textOf(message));
    }

    public static void e(String message) {
        // Uses DEFAULT_TAG and logs no stack trace.
        e(DEFAULT_TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tagOf(tag), textOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tagOf(tag), textOf(message), throwable);
    }

    private static String tagOf(String tag) {
        // An empty tag is treated like null and gets DEFAULT_TAG.
        return tag == null || tag.length() == 0 ? DEFAULT_TAG : tag;
    }

    /** android.util.Log refuses a null message; exceptions often carry none. */
    private static String textOf(String message) {
        return message == null ? "(no message)" : message;
    }
}
