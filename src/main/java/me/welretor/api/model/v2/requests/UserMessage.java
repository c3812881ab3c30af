package me.welretor.api.model.v2.requests;

import java.io.Serializable;
import java.util.Date;

/**
 * A private message from the user to another attendee (POST users/{userId}/messages {"Body":...}); the server
 * answers with the message it sent, with its id, sender and time.
 */
public class UserMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String senderUserId;
    private String recipientUserId;
    private String body;
    private Date created;

    public UserMessage() {
    }

    /**
     * The only field set when sending; the id, sender and time are filled from the server's
     * answer.
     */
    public UserMessage(String body) {
        this.body = body;
    }

    /**
     * The service puts the same user id in the URL path, so body and path name one recipient.
     */
    public void setRecipientUserId(String recipientUserId) {
        this.recipientUserId = recipientUserId;
    }
}
