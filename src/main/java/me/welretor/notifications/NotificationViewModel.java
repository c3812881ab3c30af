package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import me.welretor.model.Notification;
import me.welretor.model.User;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.itemlists.UtilCursor.INotificationQuery;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of the notification list (a row of {@link INotificationQuery}), with the texts and the intent
 * {@link NotificationHelper} makes of it.
 */
public class NotificationViewModel extends Notification {

    /**
     * Kept fixed so a notification serialized with this class version can still be read back.
     */
    private static final long serialVersionUID = 1L;

    private final NotificationHelper mHelper;

    public NotificationViewModel(Cursor cursor) {
        id = cursor.getString(INotificationQuery.NOTIFICATION_ID);
        title = cursor.getString(INotificationQuery.TITLE);
        description = cursor.getString(INotificationQuery.DESCRIPTION);
        type = cursor.getInt(INotificationQuery.TYPE);
        targetId = cursor.getString(INotificationQuery.TARGET_ID);
        // Any positive IS_HIDDEN counts as hidden. NotificationsManager marks a notification read
        // by setting it to 1.
        isHidden = cursor.getInt(INotificationQuery.IS_HIDDEN) > 0;
        route = cursor.getString(INotificationQuery.ROUTE);
        postImageUrl = cursor.getString(INotificationQuery.POST_IMAGE_URL);

        String sourceId = cursor.getString(INotificationQuery.USER_ID);
        // Only a row with a user id gets a source built from the joined user columns. Without one,
        // no source is set here.
        if (StringUtils.isNotBlank(sourceId)) {
            source = User.createUserForCircularPersonView(sourceId,
                    cursor.getString(INotificationQuery.FIRST_NAME),
                    cursor.getString(INotificationQuery.LAST_NAME),
                    cursor.getString(INotificationQuery.USER_IMAGE_URL), null);
        }

        String tags = cursor.getString(INotificationQuery.DESCRIPTION_METADATA_TAGS);
        if (StringUtils.isNotBlank(tags)) {
            // Malformed tag JSON is logged and the row is kept without tags, so one bad row does
            // not break the whole list.
            try {
                descriptionMetadataTags = sGson.fromJson(tags, new TypeToken<List<MetadataTag>>() {
                }.getType());
            } catch (RuntimeException e) {
                DDLog.e(DDLog.DEFAULT_TAG, "Bad notification metadata tags", e);
            }
        }

        long updatedMillis = cursor.getLong(INotificationQuery.UPDATED);
        // 0 or less means no update time, so the field becomes null rather than a 1970 date.
        updated = updatedMillis > 0 ? new Date(updatedMillis) : null;

        // Created after every field is read, so the helper is handed a complete notification.
        mHelper = new NotificationHelper(this);
    }

    /**
     * @param eventName the event's name, shown as the sender when no user sent the notification
     * @return "sender text": the sender's name in the primary color followed by what happened
     */
    public SpannableString getFullNotificationSpan(String eventName, Context context) {
        SpannableString userName = mHelper.getUsernameSpan(eventName, context);
        SpannableString text = mHelper.getNotificationTextSpan(context);
        // TextUtils.concat keeps the spans of both parts, so the sender keeps its color.
        return new SpannableString(TextUtils.concat(userName, " ", text));
    }

    /**
     * @return the screen the notification opens (its route, the follower's profile or the commented check-in), or
     * null when it opens none
     */
    public Intent getNotificationIntent(Context context) {
        return mHelper.getNotificationIntent(context);
    }
}
