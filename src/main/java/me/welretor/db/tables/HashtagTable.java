/*
 * Creates and drops the hashtag table, which holds one row per name with a count defaulting to 0.
 * Storing the same name again replaces the row, count included.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class HashtagTable extends BaseDatabaseTable {

    public interface HashtagColumns {
        String NAME = "name";
        String COUNT = "count";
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
