package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Declares the notifications table, its URIs and its schema. notification_id is unique, and a
 * notification stored again replaces its row. Rows are read by id, listed newest first, or counted
 * through a dedicated URI.
 */
public class NotificationsTable extends BaseDatabaseTable {

    /**
     * The most recently updated notification comes first.
     */
    public static final String DEFAULT_SORT = NotificationsColumns.UPDATED + " DESC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).build();

    public interface NotificationsColumns {
        String ID = "notification_id";
        String TITLE = "notification_title";
        String DESCRIPTION = "notification_description";
        String TYPE = "notification_type";
        String SOURCE_ID = "notification_source_id";
        String TARGET_ID = "notification_target_id";
        String IS_HIDDEN = "notification_is_hidden";
        String ROUTE = "notification_route";
        String POST_IMAGE_URL = "notification_post_image_url";
        String DESCRIPTION_METADATA_TAGS = "notification_description_metadata_tags";
        String UPDATED = "notification_updated";
    }

    /**
     * The notification id goes directly after CONTENT_URI.
     */
    public static Uri buildNotificationForIdUri(String notificationId) {
        return CONTENT_URI.buildUpon().appendPath(notificationId).build();
    }

    /**
     * One row, one column "count": the notifications not hidden
     */
    public static Uri buildNotificationCountUri() {
        // The count path is its own segment, so it is not taken for a notification id.
        return CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS_COUNT).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // IS_HIDDEN defaults to 0, so a row inserted without it is stored as not hidden. Because
        // of the REPLACE conflict rule, a resent notification that omits the flag resets it to 0.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotificationsColumns.ID + " TEXT NOT NULL,"
                + NotificationsColumns.TITLE + " TEXT,"
                + NotificationsColumns.DESCRIPTION + " TEXT,"
                + NotificationsColumns.TYPE + " TEXT,"
                + NotificationsColumns.SOURCE_ID + " TEXT,"
                + NotificationsColumns.TARGET_ID + " TEXT,"
                + NotificationsColumns.IS_HIDDEN + " INTEGER DEFAULT 0,"
                + NotificationsColumns.ROUTE + " TEXT,"
                + NotificationsColumns.POST_IMAGE_URL + " TEXT,"
                + NotificationsColumns.DESCRIPTION_METADATA_TAGS + " TEXT,"
                + NotificationsColumns.UPDATED + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + NotificationsColumns.ID + ") ON CONFLICT REPLACE)");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS);
    }
}
