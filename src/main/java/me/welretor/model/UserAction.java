package me.welretor.model;

/**
 * The kinds of the current user's own actions kept in the user_sync table. The table stores the
 * ordinal (user_sync.type), so the order of the constants must not change.
 */
public enum UserAction {
    /**
     * UserSyncAction reads the number back by position; one out of range leaves type null.
     */
    LIKE,
    FOLLOWER,
    FOLLOWING,
    RATING,
    FAVORITE,
    SHOWUP,
    SURVEY_RESPONSE,
    POLL,
    SATISFACTION_RESPONSE
}
