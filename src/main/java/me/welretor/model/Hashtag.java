package me.welretor.model;

import java.io.Serializable;

/**
 * A hashtag used in the event's check-ins, with how often it was used.
 */
public class Hashtag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int count;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Just "#" and the name; count isn't shown, and a null name prints "#null".
        return "#" + name;
    }
}
