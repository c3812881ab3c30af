/*
 * Records one like on a check-in: the check-in id, the liking user's id and user object, and when
 * the like was created. Static helpers turn lists of likes to and from JSON with a Gson instance
 * the caller supplies. equals, hashCode and toString work over these four fields.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LikeCheckIn extends BaseModel {

  private static final long serialVersionUID = 1L;

  private String checkInId;
  private String userId;
  private User user;
  private Date created;

  /**
   * The TypeToken keeps the List<LikeCheckIn> element type at runtime, so Gson builds LikeCheckIn
   * objects.
   */
  public static List<LikeCheckIn> createLikeList(String likeJsonString, Gson gson) {
    Type listType = new TypeToken<List<LikeCheckIn>>() {
    }.getType();
    return gson.fromJson(likeJsonString, listType);
  }

  /**
   * The list is copied into a new ArrayList before serializing, and the method holds the
   * LikeCheckIn class lock, so concurrent calls of this method copy and serialize one at a time. A
   * null list throws NullPointerException from addAll.
   */
  public static synchronized String createLikeListJson(List<LikeCheckIn> likes, Gson gson) {
    List<LikeCheckIn> likeCheckInList = new ArrayList<LikeCheckIn>();
    likeCheckInList.addAll(likes);
    return gson.toJson(likeCheckInList);
  }

  public String getCheckInId() {
    return checkInId;
  }

  public void setCheckInId(String checkInId) {
    this.checkInId = checkInId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  /*
   * (non-Javadoc)
   * 
   * @see me.welretor.model.BaseModel#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean equal = false;
    // When BaseModel's equality already holds, the fields are not compared. Otherwise all four
    // fields must match, so two likes with different BaseModel identity but the same check-in,
    // user id, user and date are equal.
    if (super.equals(obj)) {
      equal = true;
    } else if (obj instanceof LikeCheckIn) {
      LikeCheckIn likeObj = (LikeCheckIn) obj;
      if (!ObjectUtils.isEqual(checkInId, likeObj.checkInId)
          || !ObjectUtils.isEqual(userId, likeObj.userId)
          || !ObjectUtils.isEqual(user, likeObj.user)
          || !ObjectUtils.isEqual(created, likeObj.created)
          ) {
        equal = false;
      } else {
        equal = true;
      }
    }
    return equal;
  }

  /*
   * (non-Javadoc)
   * 
   * @see me.welretor.model.BaseModel#hashCode()
   */
  @Override
  public int hashCode() {
    // Hashes only the four fields that equals compares.
    int result = 0;
    result = 31 * result + (checkInId != null ? checkInId.hashCode() : 0);
    result = 31 * result + (userId != null ? userId.hashCode() : 0);
    result = 31 * result + (user != null ? user.hashCode() : 0);
    result = 31 * result + (created != null ? created.hashCode() : 0);
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see me.welretor.model.BaseModel#toString()
   */
  @Override
  public String toString() {
    // Starts with the runtime class name, so a subclass prints its own name.
    StringBuilder str = new StringBuilder(getClass().getName());
    str.append(" [");
    str.append(" checkInId='").append(checkInId).append("'");
    str.append(" userId='").append(userId).append("'");
    str.append(" user='").append(user).append("'");
    str.append(" created='").append(created).append("'");
    str.append(" ]");
    return str.toString();
  }
}
