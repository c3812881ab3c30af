package me.welretor.api;

/**
 * Which OAuth 1.0a token signs a request (the consumer is always the app bundle's id and secret).
 */
public enum SigningMethod {
    /** The token of the user linked to the current event: (user id, password token). */
    USER_PASSWORD_TOKEN,
    /** The token of the signed-in global account, before an event is chosen: (global user id, password token). */
    GLOBAL_USER_PASSWORD_TOKEN,
    /** No token: the consumer alone signs (sign-in, guest sign-in, password reset). */
    NONE
}
