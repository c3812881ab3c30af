package me.welretor.model;

/**
 * A message sent to an item (e.g. an exhibitor: a meeting request).
 */
public class ItemMessage extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Of the three fields, only the body can be set from this class.
     */
    private String body;
    private String itemId;
    private String userId;

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "ItemMessage{id='" + id + "', itemId='" + itemId + "', userId='" + userId + "', body='" + body + "'}";
    }
}
