package me.welretor.model;

import java.io.Serializable;

/**
 * A choice of the "update" (post after a check-in) screen of the event's configuration: its name and the
 * icon file name in the event's asset package.
 */
public class UpdateObjects implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * name has no getter; it appears only in toString.
     */
    private String name;
    private String icon;

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "UpdateObjects{name='" + name + "', icon='" + icon + "'}";
    }
}
