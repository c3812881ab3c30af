/*
 * Represents a comment on a check-in, holding the commenter's id and user object, the text, the
 * creation date, the display order and metadata tags. The static helpers convert comment lists to
 * and from JSON with a caller-supplied Gson, using a TypeToken so the elements come back as
 * CheckinComment. The sync state overrides ignore ApiSyncStateManager, so the state set through
 * setSyncState or updateSyncState is exactly what the getters return. hashCode starts from
 * BaseModel's hash of the class tag and update time and then folds in this class's fields.
 */
package me.welretor.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import me.welretor.events.ApiSyncStatus;
import me.welretor.model.activityfeed.MetadataTag;

public class CheckinComment extends BaseModel {

    private static final long serialVersionUID = 1;
    /**
     * check in ID for comment
     */
    private String checkInId;

    /**
     * Id for the user who made the comment
     */
    private String userId;

    /**
     * Text comments
     */
    private String comments;

    /**
     * Date created
     */
    private Date created;

    /**
     * User Object
     */
    private User user;

    /**
     * Order of comment
     */
    private int displayOrder;


    /**
     * Metadata list for user
     */
    private List<MetadataTag> metadataTags;


    /**
     * Serializes the list with the caller's Gson; createCommentList reverses it.
     */
    public static String createCommentListJson(final List<CheckinComment> comments, final Gson gson) {

        final String commentJson = gson.toJson(comments);

        return commentJson;
    }

    public static List<CheckinComment> createCommentList(final String commentJsonString, Gson gson) {

        // The generic list type must be captured through a TypeToken for Gson to build
        // CheckinComment elements instead of generic maps.
        Type commentListType = new TypeToken<List<CheckinComment>>() {
        }.getType();

        final List<CheckinComment> comments = gson.fromJson(commentJsonString, commentListType);

        return comments;
    }

    /**
     * userId has a setter but no getter; it is read only by equals, hashCode and toString.
     */
    public void setUserId(final String userId) {
        this.userId = userId;
    }


    public String getCheckInId() {
        return checkInId;
    }

    public void setCheckInId(final String checkInId) {
        this.checkInId = checkInId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(final String comments) {
        this.comments = comments;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }


    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public List<MetadataTag> getMetadataTags() {
        return metadataTags;
    }

    public void setMetadataTags(final List<MetadataTag> metadataTags) {
        this.metadataTags = metadataTags;
    }
    /**
     * Returns the in-memory state with no store lookup, the same value the context-taking overload
     * returns.
     */
    public ApiSyncStatus getSyncState() {
            return syncState;

    }

    public void setSyncState(final ApiSyncStatus syncState) {
            this.syncState = syncState;
    }

    // Sync state is kept only in memory, so the context and action are ignored
    @Override
    public void updateSyncState(Context context, ApiSyncStatus syncState, UserAction type) {
        this.syncState = syncState;
    }

    @Override
    public ApiSyncStatus getSyncState(Context context, UserAction type) {
        // Unlike BaseModel, this does not query ApiSyncStateManager and does not change the cached
        // field.
        return syncState;
    }

    @Override
    public int hashCode() {
        // Starts from BaseModel's hash of the class tag and update time, then chains each field
        // with a factor of 31, using 0 for nulls.
        int result = super.hashCode();
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (checkInId != null ? checkInId.hashCode() : 0);
        result = 31 * result + (comments != null ? comments.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + displayOrder;
        result = 31 * result + (metadataTags != null ? metadataTags.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean returnValue = false;

        // The same instance short-circuits to true before any field comparison.
        if (this == obj) {
            returnValue = true;
        } else if (obj instanceof CheckinComment) {
            if (super.equals(obj)) {
                CheckinComment checkinComment = (CheckinComment) obj;

                // Requires userId, displayOrder, checkInId, comments, created and user to match
                // through ObjectUtils.isEqual, and only after super.equals has returned true.
                if (ObjectUtils.isEqual(userId, checkinComment.userId)
                        && ObjectUtils.isEqual(displayOrder, checkinComment.displayOrder)
                        && ObjectUtils.isEqual(checkInId, checkinComment.checkInId)
                        && ObjectUtils.isEqual(comments, checkinComment.comments)
                        && ObjectUtils.isEqual(created, checkinComment.created)
                        && ObjectUtils.isEqual(user, checkinComment.user)) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    @Override
    public String toString() {

        // The output includes the display order, ids, text, creation date and user, but not the
        // metadata tags or the sync state.
        StringBuilder builder = new StringBuilder();

        builder.append("CheckinComment").append(" [");
        builder.append(" displayOrder='").append(displayOrder).append("'");
        builder.append(" userId='").append(userId).append("'");
        builder.append(" checkinId='").append(checkInId).append("'");
        builder.append(" comments='").append(comments).append("'");
        builder.append(" created='").append(created).append("'");
        builder.append(" user='").append(user).append("'");
        builder.append(" ]");

        return builder.toString();
    }
}
