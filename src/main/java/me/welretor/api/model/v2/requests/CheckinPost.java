package me.welretor.api.model.v2.requests;

import java.io.Serializable;

/**
 * The body of a new check-in (POST activities/): what the user says, and the session or exhibitor they check in
 * to (none for a plain status update). Photos are added afterwards to the created activity (activities/{id}/images).
 */
public class CheckinPost implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no getters. These field names are what the serializer turns into the body's keys,
     * so renaming a field changes the request.
     */
    private String notes;
    private String itemId;

    public CheckinPost() {
    }

    /**
     * itemId comes before notes, the reverse of the field order. Pass a null itemId for a plain
     * status update.
     */
    public CheckinPost(String itemId, String notes) {
        this.itemId = itemId;
        this.notes = notes;
    }
}
