package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The event's user groups (interests). Group 0 is "Your Matches" and group 1 "All", both set by the server.
 */
public class GroupTable extends BaseDatabaseTable {

    /**
     * Sorted by name using the device locale's collation.
     */
    public static final String DEFAULT_SORT = GroupColumns.GROUP_NAME + " COLLATE LOCALIZED";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GROUP).build();

    public interface GroupColumns {
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
    }

    public static Uri buildGroupByIdURI(String groupId) {
        return CONTENT_URI.buildUpon().appendPath(groupId).build();
    }

    /**
     * The groups (interests) the given user belongs to
     */
    public static Uri buildUserInterests(String userId) {
        // Gives group/user/<userId>, so a user id never collides with a group id segment.
        return CONTENT_URI.buildUpon().appendPath(PATH_USER).appendPath(userId).build();
    }

    /**
     * All groups but the two fixed ones
     */
    public static Uri buildGroupsNotHardcodedUri() {
        // Excludes groups 0 and 1.
        return CONTENT_URI.buildUpon().appendPath(PATH_GROUP_NOT_HARDCODED).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // group_id is an INTEGER column, while the URI builders take it as a string. A re-sent
        // group_id replaces the old row.
        db.execSQL("CREATE TABLE " + Tables.GROUP + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GroupColumns.GROUP_ID + " INTEGER NOT NULL,"
                + GroupColumns.GROUP_NAME + " TEXT,"
                + "UNIQUE (" + GroupColumns.GROUP_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GROUP);
    }
}
