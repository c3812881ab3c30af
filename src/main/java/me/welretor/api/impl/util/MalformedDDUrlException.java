package me.welretor.api.impl.util;

/**
 * Thrown while reading an in-app route ({@code dd://} or {@code tt://}) that cannot be routed,
 * e.g. a survey route without a survey id.
 */
public class MalformedDDUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed and carries neither the route nor a cause. A caller that wants the
     * route in a log must add it itself.
     */
    public MalformedDDUrlException() {
        super("Malformed in-app route");
    }
}
