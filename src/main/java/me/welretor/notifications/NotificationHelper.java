/*
 * Wraps one Notification and derives display and navigation data from its numeric type code: the
 * message text, a coloured sender-name span, metadata tags from the first activity in its activity
 * group, and an Intent to open. doesActivityExist guards the first-activity lookup that
 * getActivityMetadataTags performs. getNotificationIntent prefers the notification's route and
 * falls back to screens chosen by type only when the route is blank.
 */
package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;

import java.util.List;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.model.CheckinComment;
import me.welretor.model.Notification;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.util.UserHelper;

import org.apache.commons.lang3.StringUtils;

public class NotificationHelper {
    private Notification notification;

    public NotificationHelper(Notification notification) {
        this.notification = notification;
    }


    /**
     * Maps the type to a message. Types 1 and 5 share the follow text, and type 6 uses the
     * notification's own description. Any unlisted type, for example 3 or 10, falls back to the
     * title. For example, type 4 yields the likes string.
     */
    public SpannableString getNotificationTextSpan(Context context) {
        SpannableString spanText;
        switch (notification.getType()) {
            //We assume following you and new_follower map to the same thing
            case 5:
            case 1:
                spanText = new SpannableString(context.getString(R.string.is_now_following_you));
                break;
            case 2:
                spanText = new SpannableString(context.getString(R.string.notifications_comment));
                break;
            case 4:
                spanText = new SpannableString(context.getString(R.string.notifications_likes));
                break;
            case 7:
                spanText = new SpannableString(context.getString(R.string.notifications_comment_on_comment));
                break;
            case 8:
                spanText = new SpannableString(context.getString(R.string.notifications_mention_post));
                break;
            case 9:
                spanText = new SpannableString(context.getString(R.string.notifications_mention_comment));
                break;
            case 6:
                spanText = new SpannableString(notification.getDescription());
                break;
            default:
                spanText = new SpannableString(notification.getTitle());
        }

        return spanText;
    }

    /**
     * Returns null unless tags are found. For types 8 and 10, the activity's tags are returned
     * when its notes are non-blank. For types 2, 7 and 9, they come from the first comment whose
     * text matches the description.
     */
    public List<MetadataTag> getActivityMetadataTags() {
        List<MetadataTag> tags = null;
        if (doesActivityExist()) {
            ActivityFeedItem activityFeedItem = notification.getActivityGroup().getActivities().get(0);

            switch (notification.getType()) {
                case 8:
                case 10:
                    String notes = activityFeedItem.getNotes();
                    if (StringUtils.isNotBlank(notes)) {
                        if (activityFeedItem.getMetadataTags() != null) {
                            tags = activityFeedItem.getMetadataTags();
                        }
                    }
                    break;
                case 2:
                case 9:
                case 7:
                    String commentsString = notification.getDescription();
                    if (activityFeedItem.getComments() != null && !activityFeedItem.getComments().isEmpty() && StringUtils.isNotBlank(commentsString)) {
                        for (CheckinComment checkinComment : activityFeedItem.getComments()) {
                            // The match is exact and case-sensitive, and the inner break stops at
                            // the first matching comment, so later duplicates are ignored.
                            if (commentsString.equals(checkinComment.getComments())) {
                                tags = checkinComment.getMetadataTags();
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return tags;
    }

    /**
     * Uses the source's full name in the primary colour. When there is no source user ID, it falls
     * back to the message-from string formatted with eventName, in the same colour.
     */
    public SpannableString getUsernameSpan(String eventName, Context context) {
        SpannableString sourceName;
        User sourceUser = notification.getSource();
        if (sourceUser != null && StringUtils.isNotBlank(sourceUser.getUserId())) {
            sourceName =  SpannableUtils.createColoredSpannableString(UserHelper.createUserFullName(sourceUser), UIUtils.getPrimaryColor(context));
        } else {
            String eventUsername = context.getResources().getString(R.string.notifications_message_from, eventName);
            sourceName = SpannableUtils.createColoredSpannableString(eventUsername, UIUtils.getPrimaryColor(context));
        }

        return sourceName;
    }

    /**
     * Each check guards the next one; all four must hold before get(0) returns a usable item,
     * which getActivityMetadataTags relies on.
     */
    public boolean doesActivityExist() {
        return notification.getActivityGroup() != null
                && notification.getActivityGroup().getActivities() != null
                && !notification.getActivityGroup().getActivities().isEmpty()
                && notification.getActivityGroup().getActivities().get(0) != null;
    }

    /**
     * Returns null when the route is blank and the type is not listed, for example type 6. Types 1
     * and 5 open the source user's profile. Types 2, 4, 7, 8 and 9 open the comments screen for
     * the activity ID derived from the target ID.
     */
    protected Intent getNotificationIntent(Context context) {
        Intent intentToLaunch = null;
        if (StringUtils.isNotBlank(notification.getRoute())) {
            intentToLaunch = RouteHelper.getIntentFromRoute(notification.getRoute(), context, null);
        } else {
            // Try and figure out which Activity to take the user to based on type
            User sourceUser = notification.getSource();
            switch (notification.getType()) {
                case 1:
                case 5:
                    // Follow notification
                    intentToLaunch = ProfileDisplayFragmentActivity.createProfileActivityIntent(sourceUser.getId(), context);
                    break;
                case 2:
                case 4:
                case 8:
                case 9:
                case 7:
                    // Comment notification
                    intentToLaunch = CheckinCommentsFragmentActivity.createIntent(context, null, ActivityFeedItem.createActivityIdFromCheckinId(notification.getTargetId()), null, false);
                    break;
            }
        }
        return intentToLaunch;
    }
}
