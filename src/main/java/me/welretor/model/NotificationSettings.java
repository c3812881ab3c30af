/*
 * Holds whether a user sends and receives notifications, keyed by user id, with value-based
 * equality over all three fields.
 */
package me.welretor.model;

public class NotificationSettings {
  private String userId;
  private boolean send;
  private boolean receive;

  /**
   * Returns the user id; there is no separate id field.
   */
  public String getId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public boolean isSend() {
    return send;
  }

  public void setSend(boolean send) {
    this.send = send;
  }

  public boolean isReceive() {
    return receive;
  }

  public void setReceive(boolean receive) {
    this.receive = receive;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    // Object.equals here is identity, so the same instance is equal at once. Otherwise the other
    // object must be of exactly this class, not a subclass, and match on all three fields.
    if (super.equals(obj)) {
      equal = true;
    } else if (obj != null && getClass() == obj.getClass()) {
      NotificationSettings notificationsSettings = (NotificationSettings) obj;
      if (ObjectUtils.isEqual(userId, notificationsSettings.userId)
          && ObjectUtils.isEqual(send, notificationsSettings.send)
          && ObjectUtils.isEqual(receive, notificationsSettings.receive)
          ) {
        equal = true;
      }
    }
    return equal;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("NotificationSettings [");
    builder.append(" userId='").append(userId).append("'");
    builder.append(" send='").append(send).append("'");
    builder.append(" receive='").append(receive).append("'");
    builder.append(" ]");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    // Calls userId.hashCode() directly, so hashing needs a non-null user id.
    int result = userId.hashCode();
    result = 31 * result + (send ? 1 : 0);
    result = 31 * result + (receive ? 1 : 0);
    return result;
  }

}
