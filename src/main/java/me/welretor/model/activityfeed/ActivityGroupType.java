package me.welretor.model.activityfeed;

/**
 * How the activities of a feed group are grouped: not grouped, by the user who did them (source)
 * or by the thing they were done to (target, shown as a trend card).
 * Stored by ordinal in activity_group.type.
 */
public enum ActivityGroupType {
    /**
     * The deserializer also maps numbers to constants by position, so the order must stay as it
     * is.
     */
    NONE,
    SOURCE,
    TARGET
}
