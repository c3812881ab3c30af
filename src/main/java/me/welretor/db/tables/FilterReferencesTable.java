/*
 * Creates and drops the table linking filter ids to item ids. It holds one row per distinct pair,
 * and a repeated pair replaces the old row.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Which filter (session track, category) an item belongs to.
 * Kept by the provider from the items' filter_ids when items are inserted.
 */
public class FilterReferencesTable extends BaseDatabaseTable {

    public interface FilterReferencesColumns {
        String FILTER_ID = "filter_id";
        String ITEM_ID = "item_id";
    }

    public static void createTable(SQLiteDatabase db) {
        // The unique key on (filter_id, item_id) also serves lookups by filter id, since filter_id
        // is its leading column.
        db.execSQL("CREATE TABLE " + Tables.FILTER_REFERENCE + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FilterReferencesColumns.FILTER_ID + " TEXT NOT NULL,"
                + FilterReferencesColumns.ITEM_ID + " TEXT NOT NULL,"
                + "UNIQUE (" + FilterReferencesColumns.FILTER_ID + ", " + FilterReferencesColumns.ITEM_ID
                + ") ON CONFLICT REPLACE)");
        // Extra index for lookups by item id alone, which the unique key cannot serve because
        // item_id is its second column.
        db.execSQL("CREATE INDEX filter_reference_item_id ON " + Tables.FILTER_REFERENCE + "( "
                + FilterReferencesColumns.ITEM_ID + " )");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.FILTER_REFERENCE);
    }
}
