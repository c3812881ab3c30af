package me.welretor.model;

import java.io.Serializable;

/**
 * A setting of the event's configuration (name -> value), kept in the config preferences.
 */
public class Settings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No setters: name and value come only from deserialization, and either may be null.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Settings{name='" + name + "', value='" + value + "'}";
    }
}
