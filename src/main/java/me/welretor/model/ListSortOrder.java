package me.welretor.model;

/**
 * How the items of a list are sorted. The database stores its ordinal (list.sort), so the order of
 * the constants must not change.
 */
public enum ListSortOrder {
    ALPHABETICAL,
    CHRONOLOGICAL,
    DISPLAYORDER,
    /**
     * UNKNOWN is number 3 by position, so a numeric 3 from the server also reads as UNKNOWN.
     */
    UNKNOWN
}
