package me.welretor.api.model.v2.requests;

import java.io.Serializable;

/**
 * The body of an attendee's request for information from an exhibitor (POST items/{itemId}/leads): it makes the
 * attendee a lead of that exhibitor, with optional notes.
 */
public class RequestInformationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Optional, and the only field of the request body; nothing here reads it back.
     */
    private String notes;

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
