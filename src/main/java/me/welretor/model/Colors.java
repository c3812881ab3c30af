package me.welretor.model;

import android.graphics.Color;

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

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the colour as the configuration gives it, e.g. "#1B75BB"
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the colour as an Android colour int, or the given default when the value is missing or unreadable
     */
    public int getColor(int defaultColor) {
        if (value == null) {
            return defaultColor;
        }
        String colorString = value.trim();
        if (!colorString.startsWith("#")) {
            colorString = "#" + colorString;
        }
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    @Override
    public String toString() {
        return "Colors{name='" + name + "', value='" + value + "'}";
    }
}
