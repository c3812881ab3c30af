/*
 * Builds an ordinary search table and four triggers that keep it in line with the items and user
 * tables. Inserting an item or user first deletes its earlier search row and then adds a new one
 * built from its text columns, but only when the row is complete (and, for users, not a guest).
 * Deleting removes the row. The triggers fire only on INSERT and DELETE, so an UPDATE to an item
 * or user leaves its search row unchanged.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Search index over people and items. Filled by triggers on the items and user tables:
 * each complete item and each complete, non guest user gets one row whose body holds its searchable text.
 */
public class GlobalSearchFTSTable extends BaseDatabaseTable {

    /**
     * Values stored in the TYPE column that tell user rows from item rows. Each trigger filters on
     * one of them.
     */
    public static final String TYPE_USER = "user";
    public static final String TYPE_ITEM = "item";

    public interface GlobalSearchColumns {
        String TYPE = "global_search_type";
        String USER_ID = "global_search_user_id";
        String ITEM_ID = "global_search_item_id";
        String SECTION = "global_search_section";
        String BODY = "global_search_body";
    }

    public static void createTable(SQLiteDatabase db) {
        // User rows fill USER_ID and leave ITEM_ID null, and item rows do the reverse.
        db.execSQL("CREATE TABLE " + Tables.GLOBAL_SEARCH_TABLE + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GlobalSearchColumns.TYPE + " TEXT NOT NULL,"
                + GlobalSearchColumns.USER_ID + " TEXT,"
                + GlobalSearchColumns.ITEM_ID + " TEXT,"
                + GlobalSearchColumns.SECTION + " TEXT,"
                + GlobalSearchColumns.BODY + " TEXT)");
        // The index leads with item_id, so it fits lookups by item id.
        db.execSQL("CREATE INDEX global_search_ids ON " + Tables.GLOBAL_SEARCH_TABLE + "( "
                + GlobalSearchColumns.ITEM_ID + ", " + GlobalSearchColumns.USER_ID + " )");
    }

    /**
     * Keeps the search rows in step with the items and user tables
     */
    public static void createGlobalSearchDataTrigger(SQLiteDatabase db) {
        String t = Tables.GLOBAL_SEARCH_TABLE;
        // The delete runs first so a re-inserted item never gets a second row. An incomplete item
        // still loses its old row but gets no new one. Nulls become '', so name "Keynote", null
        // company, title "CEO" and null summary give "Keynote  CEO ".
        db.execSQL("CREATE TRIGGER global_search_item_insert AFTER INSERT ON " + Tables.ITEMS
                + " BEGIN "
                + "DELETE FROM " + t + " WHERE " + GlobalSearchColumns.TYPE + " = '" + TYPE_ITEM + "' AND "
                + GlobalSearchColumns.ITEM_ID + " = new.id; "
                + "INSERT INTO " + t + " (" + GlobalSearchColumns.TYPE + ", " + GlobalSearchColumns.ITEM_ID + ", "
                + GlobalSearchColumns.SECTION + ", " + GlobalSearchColumns.BODY + ") "
                + "SELECT '" + TYPE_ITEM + "', new.id, new.list_name, "
                + "IFNULL(new.name, '') || ' ' || IFNULL(new.item_company, '') || ' ' || IFNULL(new.item_title, '') || ' ' || IFNULL(new.summary, '') "
                + "WHERE new.complete != 0; "
                + "END");
        // Removes the item's search row whatever its complete flag was.
        db.execSQL("CREATE TRIGGER global_search_item_delete AFTER DELETE ON " + Tables.ITEMS
                + " BEGIN "
                + "DELETE FROM " + t + " WHERE " + GlobalSearchColumns.TYPE + " = '" + TYPE_ITEM + "' AND "
                + GlobalSearchColumns.ITEM_ID + " = old.id; "
                + "END");
        // Same delete-then-insert as for items. A guest or incomplete user only loses its old row.
        // SECTION is NULL for users.
        db.execSQL("CREATE TRIGGER global_search_user_insert AFTER INSERT ON " + Tables.USER
                + " BEGIN "
                + "DELETE FROM " + t + " WHERE " + GlobalSearchColumns.TYPE + " = '" + TYPE_USER + "' AND "
                + GlobalSearchColumns.USER_ID + " = new.user_id; "
                + "INSERT INTO " + t + " (" + GlobalSearchColumns.TYPE + ", " + GlobalSearchColumns.USER_ID + ", "
                + GlobalSearchColumns.SECTION + ", " + GlobalSearchColumns.BODY + ") "
                + "SELECT '" + TYPE_USER + "', new.user_id, NULL, "
                + "IFNULL(new.first_name, '') || ' ' || IFNULL(new.last_name, '') || ' ' || IFNULL(new.company, '') || ' ' || IFNULL(new.title, '') "
                + "WHERE new.is_complete != 0 AND new.is_guest = 0; "
                + "END");
        // The old.is_complete condition means that only deleting a complete user removes search
        // rows for that user id.
        db.execSQL("CREATE TRIGGER global_search_user_delete AFTER DELETE ON " + Tables.USER
                + " BEGIN "
                + "DELETE FROM " + t + " WHERE " + GlobalSearchColumns.TYPE + " = '" + TYPE_USER + "' AND "
                + GlobalSearchColumns.USER_ID + " = old.user_id AND old.is_complete != 0; "
                + "END");
    }

    /**
     * The triggers live on the items and user tables, so dropping the search table does not remove
     * them. They are dropped first so that later inserts into those tables do not fire triggers
     * that name a missing table.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS global_search_item_insert");
        db.execSQL("DROP TRIGGER IF EXISTS global_search_item_delete");
        db.execSQL("DROP TRIGGER IF EXISTS global_search_user_insert");
        db.execSQL("DROP TRIGGER IF EXISTS global_search_user_delete");
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GLOBAL_SEARCH_TABLE);
    }
}
