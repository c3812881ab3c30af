package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HashtagTable extends BaseDatabaseTable {

    public static final String DEFAULT_SORT = HashtagColumns.COUNT + " DESC, " + HashtagColumns.NAME + " COLLATE LOCALIZED";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HASHTAG).build();

    public interface HashtagColumns {
        String NAME = "name";
        String COUNT = "count";
    }

    /**
     * Hashtags starting with the given text
     */
    public static Uri buildSearchUri(String query) {
        return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).appendPath(query).build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.HASHTAG + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + HashtagColumns.NAME + " TEXT NOT NULL,"
                + HashtagColumns.COUNT + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + HashtagColumns.NAME + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.HASHTAG);
    }
}
