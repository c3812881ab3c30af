/*
 * Holds one poll choice as plain serializable data: its id, display name and display position,
 * each exposed only through a getter.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * A choice of a poll.
 */
public class PollOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int displayOrder;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public String toString() {
        // A null id or name prints as 'null' inside the quotes.
        return "PollOption{id='" + id + "', name='" + name + "', displayOrder=" + displayOrder + '}';
    }
}
