package me.welretor.model;

/**
 * A message sent to an item (e.g. an exhibitor: a meeting request).
 */
public class ItemMessage extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String body;
    private String itemId;
    private String userId;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "ItemMessage{id='" + id + "', itemId='" + itemId + "', userId='" + userId + "', body='" + body + "'}";
    }
}
