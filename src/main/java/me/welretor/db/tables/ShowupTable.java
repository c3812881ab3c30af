/*
 * Defines the check-in table: its column names, a content URI and a URI for one item's check-ins,
 * a default sort by last then first name, and the statements that create and drop it.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The people who checked in (showed up) at a session
 */
public class ShowupTable extends BaseDatabaseTable {

    /**
     * Sorts by last name, then by first name. Both use the LOCALIZED collation that Android's
     * SQLite registers for the device locale.
     */
    public static final String DEFAULT_SORT = ShowupColumns.USER_LAST_NAME + " COLLATE LOCALIZED, "
            + ShowupColumns.USER_FIRST_NAME + " COLLATE LOCALIZED";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOWUP).build();

    public interface ShowupColumns {
        String SESSION_ID = "session_id";
        String USER_ID = "user_id";
        String USER_FIRST_NAME = "user_first_name";
        String USER_LAST_NAME = "user_last_name";
        String USER_IMAGE_URL = "user_image_url";
    }

    public static Uri buildShowupsForItemUri(String itemId) {
        // Builds CONTENT_URI/PATH_ITEM/itemId. Uri.Builder encodes the id as a single path
        // segment, so characters such as '/' cannot add segments.
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // A user appears at most once per session. A second row with the same session_id and
        // user_id replaces the first and gets a new _ID.
        db.execSQL("CREATE TABLE " + Tables.SHOWUPS + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ShowupColumns.SESSION_ID + " TEXT NOT NULL,"
                + ShowupColumns.USER_ID + " TEXT NOT NULL,"
                + ShowupColumns.USER_FIRST_NAME + " TEXT,"
                + ShowupColumns.USER_LAST_NAME + " TEXT,"
                + ShowupColumns.USER_IMAGE_URL + " TEXT,"
                + "UNIQUE (" + ShowupColumns.SESSION_ID + ", " + ShowupColumns.USER_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOWUPS);
    }
}
