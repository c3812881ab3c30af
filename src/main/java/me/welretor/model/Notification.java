package me.welretor.model;

import android.content.ContentValues;

import java.util.List;

import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.MetadataTag;

/**
 * A notification of the signed-in user (part of the user dump): someone followed the user, commented, liked,
 * mentioned the user, or the event sent a message. It is stored in the notifications table.
 */
public class Notification extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Kind of notification: 1 and 5 follow, 2 comment, 4 like, 6 message from the event, 7 comment on a comment,
     * 8 mention in a post, 9 mention in a comment, 10 post.
     */
    protected int type;

    protected String title;

    protected String description;

    /**
     * The user the notification comes from, if any.
     */
    protected User source;

    /**
     * Id of the object the notification is about (a check-in, an item, ...).
     */
    protected String targetId;

    /**
     * True once the user has read (cleared) the notification.
     */
    protected boolean isHidden;

    /**
     * Route (dd://...) the notification opens, if any.
     */
    protected String route;

    protected String postImageUrl;

    protected List<MetadataTag> descriptionMetadataTags;

    protected ActivityFeedGroup activityGroup;

    /**
     * The activity group is not among the stored values.
     */
    public static ContentValues getContentValuesForNotification(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put("notification_id", notification.getId());
        cv.put("notification_title", notification.getTitle());
        cv.put("notification_description", notification.getDescription());
        cv.put("notification_type", notification.getType());
        // Stores the source's getUserId(), not getId(); a missing source gives a null column.
        cv.put("notification_source_id", notification.getSource() != null ? notification.getSource().getUserId() : null);
        cv.put("notification_target_id", notification.getTargetId());
        // Stored as 1 or 0.
        cv.put("notification_is_hidden", notification.isHidden() ? 1 : 0);
        cv.put("notification_route", notification.getRoute());
        cv.put("notification_post_image_url", notification.getPostImageUrl());
        // The tags are stored as a JSON string; a null list gives a null column.
        cv.put("notification_description_metadata_tags", notification.getDescriptionMetadataTags() != null
                ? sGson.toJson(notification.getDescriptionMetadataTags()) : null);
        // A missing update time is stored as 0.
        cv.put("notification_updated", notification.getUpdated() != null ? notification.getUpdated().getTime() : 0L);
        return cv;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public User getSource() {
        return source;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public String getRoute() {
        return route;
    }

    public String getPostImageUrl() {
        return postImageUrl;
    }

    public List<MetadataTag> getDescriptionMetadataTags() {
        return descriptionMetadataTags;
    }

    public ActivityFeedGroup getActivityGroup() {
        return activityGroup;
    }
}
