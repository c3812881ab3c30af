package me.welretor.util;

import me.welretor.image.Utils;

/**
 * Log tags from classes: the same tags as Utils.getLoggerTag.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static String getTag(Class<?> clazz) {
        // Delegates so that tags from both helpers are the same strings.
        return Utils.getLoggerTag(clazz);
    }
}
