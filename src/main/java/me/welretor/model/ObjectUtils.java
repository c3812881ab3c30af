package me.welretor.model;

/**
 * Null-safe comparisons used by the models' equals methods.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true when both are null, or when the first equals the second
     */
    public static boolean isEqual(Object first, Object second) {
        // The same reference, both null included, counts as equal without calling equals.
        if (first == second) {
            return true;
        }
        // Exactly one side is null here, so equals is never called on null.
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second);
    }
}
