/*
 * Creates and drops the table of group memberships, one row per (group, user) pair, plus an index
 * for looking up a user's groups.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Which user is in which group (group_app)
 */
public class UserGroupsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER_GROUP).build();

    public interface UserGroupsColumns {
        String GROUP_ID = "group_id";
        String GROUP_USER_ID = "group_user_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // Adding the same user to the same group again replaces the row instead of failing.
        db.execSQL("CREATE TABLE " + Tables.USER_GROUP + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UserGroupsColumns.GROUP_ID + " TEXT NOT NULL,"
                + UserGroupsColumns.GROUP_USER_ID + " TEXT NOT NULL,"
                + "UNIQUE (" + UserGroupsColumns.GROUP_ID + ", " + UserGroupsColumns.GROUP_USER_ID
                + ") ON CONFLICT REPLACE)");
        // The unique constraint's index starts with GROUP_ID, so it cannot serve lookups by user
        // alone; this index does. It has no IF NOT EXISTS, so it must only be created together
        // with the table.
        db.execSQL("CREATE INDEX user_group_user_id ON " + Tables.USER_GROUP + "( "
                + UserGroupsColumns.GROUP_USER_ID + " )");
    }

    public static void dropTable(SQLiteDatabase db) {
        // In SQLite, dropping the table also drops the user_group_user_id index, so createTable
        // can run again afterwards without a name clash.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_GROUP);
    }
}
