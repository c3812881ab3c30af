package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.model.UserAction;

/**
 * The current user's own actions: likes, follows, ratings, bookmarks, check-ins, poll and survey answers.
 * One row per (type, mapping id); type is the UserAction ordinal.
 */
public class UserSyncTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_SYNC).build();

    public interface UserSyncColumns {
        String ACTION_ID = "action_id";
        String TYPE = "type";
        String MAPPING_ID = "mapping_id";
        String METADATA = "metadata";
        String IS_WAITLISTED = "is_waitlisted";
    }

    /**
     * Deletes the action of the given type on the given mapping id
     */
    public static Uri createDeleteUri(UserAction type, String mappingId) {
        // The type segment is the UserAction ordinal, as stored in TYPE. Reordering UserAction
        // changes which stored rows each value refers to.
        return CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(type.ordinal()))
                .appendPath(mappingId)
                .build();
    }

    public static void createTable(SQLiteDatabase db) {
        // There is one row per (type, mapping id). Storing the same action again replaces the row
        // and gives it a new _id.
        db.execSQL("CREATE TABLE " + Tables.USER_SYNC + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UserSyncColumns.ACTION_ID + " TEXT,"
                + UserSyncColumns.TYPE + " INTEGER NOT NULL,"
                + UserSyncColumns.MAPPING_ID + " TEXT NOT NULL,"
                + UserSyncColumns.METADATA + " TEXT,"
                + UserSyncColumns.IS_WAITLISTED + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + UserSyncColumns.TYPE + ", " + UserSyncColumns.MAPPING_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_SYNC);
    }
}
