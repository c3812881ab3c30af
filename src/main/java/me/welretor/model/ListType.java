package me.welretor.model;

/**
 * The kind of a list (topic) of items. The database stores its ordinal (list.type), so the order of
 * the constants must not change.
 */
public enum ListType {
    /**
     * REGULAR is also what the deserializer returns for unknown or missing types.
     */
    REGULAR,
    AGENDA,
    SPEAKERS,
    EXHIBITORS,
    FILE
}
