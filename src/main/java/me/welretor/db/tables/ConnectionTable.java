/*
 * Creates and drops the connection table, which holds one row per pair of user ids. The pair is
 * unique and a repeated pair replaces the existing row, so each link is stored at most once.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Follow links: following_user_id follows connection_user_id.
 * Rows are written through UserTable's followed_by / following URIs.
 */
public class ConnectionTable extends BaseDatabaseTable {

    public interface ConnectionColumns {
        String CONNECTION_USER_ID = "connection_user_id";
        String FOLLOWING_USER_ID = "following_user_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Both ids are NOT NULL, so inserting a row that lacks either one fails.
        db.execSQL("CREATE TABLE " + Tables.CONNECTION + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ConnectionColumns.CONNECTION_USER_ID + " TEXT NOT NULL,"
                + ConnectionColumns.FOLLOWING_USER_ID + " TEXT NOT NULL,"
                + "UNIQUE (" + ConnectionColumns.CONNECTION_USER_ID + ", " + ConnectionColumns.FOLLOWING_USER_ID
                + ") ON CONFLICT REPLACE)");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CONNECTION);
    }
}
