package me.welretor.model;

import android.content.ContentValues;

/**
 * The person a lead is about: read from the scanned badge (the badge's unique identifier, names, email, title,
 * company) and, once the server matched the badge to an attendee, that attendee's user id.
 */
public class LeadUser extends User {

    private static final long serialVersionUID = 1L;

    /**
     * Read from the badge; the inherited user id stays blank until the server matches an attendee.
     */
    private String identifier;

    /**
     * @return the values to keep the lead's person in the user table (a partial profile)
     */
    public static ContentValues getContentValuesFoLeadrUser(LeadUser leadUser) {
        // Uses the shared user mapping with the false flag, so the lead's person is stored in the
        // user table.
        return User.getContentValuesForUser(leadUser, false);
    }

    /**
     * @return the unique id printed on the badge
     */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
