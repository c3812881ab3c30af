package me.welretor.util;

/**
 * Reports exceptions the app caught and went on from: each is written to the log (error level, with its stack
 * trace) under the tag "CrashReport".
 */
public final class CrashReportUtils {

    private static final String TAG = "CrashReport";

    private CrashReportUtils() {
    }

    public static void reportException(Throwable throwable) {
        // A null throwable is ignored and nothing is logged.
        if (throwable == null) {
            return;
        }
        // A null message appears as "null", for example "Handled exception: java.io.IOException:
        // null".
        DDLog.e(TAG, "Handled exception: " + throwable.getClass().getName() + ": " + throwable.getMessage(), throwable);
    }
}
