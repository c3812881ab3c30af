package me.welretor.ui.agenda;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.model.User;

/**
 * The session of an "upcoming session" feed card (the card's activity context): the bookmarked session that
 * starts soon, where, and who else is attending.
 */
public class UpcomingSessions implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized contexts readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String location;
    private Date startTime;
    private int attendingCount;
    private List<User> attendees;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getAttendingCount() {
        return attendingCount;
    }

    public List<User> getAttendees() {
        // Never null. With no attendees it returns a fresh empty list, so additions to it are not
        // kept.
        return attendees == null ? new ArrayList<User>() : attendees;
    }
}
