package me.welretor.util;

/**
 * Builds log tags from classes, so that every class of the app logs under a recognisable tag.
 */
public final class LogUtils {

    private static final String PREFIX = "WT_";

    /** The longest tag older Android versions accept (Log.isLoggable refuses longer ones). */
    private static final int MAX_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * @return "WT_" followed by the class's simple name, cut to the 23 characters Android allows for a tag
     */
    public static String getTag(Class<?> clazz) {
        String name = clazz.getSimpleName();
        if (name.length() == 0) {
            // anonymous classes have no simple name: use the binary name without the package
            name = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
        }
        String tag = PREFIX + name;
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
