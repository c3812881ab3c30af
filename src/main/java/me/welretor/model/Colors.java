package me.welretor.model;

import java.io.Serializable;

/**
 * A named colour of the event's configuration (e.g. "PrimaryColor" -> "#1B75BB").
 */
public class Colors implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    /**
     * @return the colour as the configuration gives it, e.g. "#1B75BB"
     */
    public String getValue() {
        // Returned as a plain string; nothing here parses it or checks that it is a valid colour.
        return value;
    }

    @Override
    public String toString() {
        return "Colors{name='" + name + "', value='" + value + "'}";
    }
}
