/*
 * Maps a star rating between a database cursor row, the object and the ContentValues for the
 * item_ratings table. The Cursor constructor fills the rating and builds a partial Item and a User
 * from the joined columns of the same row. getContentValues writes back only the ids of those two,
 * plus the rating's own columns.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

/**
 * A rating (0 to 5 stars) with an optional comment that a user (the source) gave an item.
 * Kept in the item_ratings table.
 */
public class ItemRating extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Only its id is written by getContentValues; a null item writes a null item_id.
     */
    private Item item;
    private User source;
    private int rating;
    private String comments;

    public ItemRating() {
    }

    public ItemRating(int rating, String comments) {
        this.rating = rating;
        this.comments = comments;
    }

    /**
     * Reads a rating, with its item and its user, from a cursor built from UtilCursor.IItemRatingsQuery.PROJECTION
     */
    public ItemRating(Cursor cursor) {
        super();
        // Columns are read by fixed position, so this order must match the projection named above;
        // changing the projection means renumbering these indexes.
        this.comments = cursor.getString(1);
        long updatedMillis = cursor.getLong(2);
        // A stored 0 means no time and becomes null; getContentValues writes the current time for
        // a null, so a rating saved without a time reads back with its save time.
        this.updated = updatedMillis == 0 ? null : new Date(updatedMillis);
        // Flags are true for any value above 0, the same rule used for the user's flags below.
        setDisabled(cursor.getInt(3) > 0);
        this.rating = cursor.getInt(5);
        this.id = cursor.getString(6);

        // The item and the user hold only the columns the query joins in; columns 4 and 7 are
        // their ids, the values later written as item_id and user_id.
        Item ratedItem = new Item();
        ratedItem.setId(cursor.getString(4));
        ratedItem.setListId(cursor.getString(8));
        ratedItem.setImageUrl(cursor.getString(9));
        ratedItem.setName(cursor.getString(10));
        ratedItem.setDescription(cursor.getString(11));
        this.item = ratedItem;

        User user = new User();
        user.setId(cursor.getString(7));
        user.setUserName(cursor.getString(12));
        user.setFirstName(cursor.getString(13));
        user.setLastName(cursor.getString(14));
        user.setDisabled(cursor.getInt(15) > 0);
        user.setImageUrl(cursor.getString(16));
        user.setEmailAddress(cursor.getString(17));
        user.setAllowMessaging(cursor.getInt(18) > 0);
        user.setTitle(cursor.getString(19));
        user.setCompany(cursor.getString(20));
        user.setPhone(cursor.getString(21));
        user.setCity(cursor.getString(22));
        user.setFacebookUserId(cursor.getString(23));
        user.setTwitterUserName(cursor.getString(24));
        user.setOAuthConnectedToLinkedIn(cursor.getInt(26) > 0);
        user.setOAuthConnectedToTwitter(cursor.getInt(27) > 0);
        user.setBio(cursor.getString(28));
        user.setRegistrationId(cursor.getString(29));
        user.setPoints(cursor.getString(30));
        user.setRank(cursor.getString(31));
        user.setLinkedInId(cursor.getString(32));
        this.source = user;
    }

    /**
     * @return the values of the item_ratings table for this rating
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("rating_id", id);
        cv.put("item_id", item != null ? item.getId() : null);
        cv.put("user_id", source != null ? source.getId() : null);
        cv.put("rating", rating);
        cv.put("comments", comments);
        // A missing update time is filled with the time the values are built, so each save without
        // a time stamps the row anew.
        cv.put("updated", updated != null ? updated.getTime() : System.currentTimeMillis());
        cv.put("is_disabled", isDisabled());
        return cv;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * @return the user who gave the rating
     */
    public User getSource() {
        return source;
    }

    public void setSource(User source) {
        this.source = source;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public String toString() {
        return "ItemRating{id='" + id + "', item=" + (item != null ? item.getId() : null) + ", source="
                + (source != null ? source.getId() : null) + ", rating=" + rating + ", comments='" + comments + "'}";
    }
}
