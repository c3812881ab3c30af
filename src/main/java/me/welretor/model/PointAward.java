package me.welretor.model;

import java.io.Serializable;

/**
 * Points given for an action (a check-in, a poll answer ...) and why.
 */
public class PointAward implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters, so both values come only from deserialization.
     */
    private int points;
    private String reason;

    public int getPoints() {
        return points;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "PointAward{points=" + points + ", reason='" + reason + "'}";
    }
}
