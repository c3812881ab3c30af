/*
 * Creates and drops the SQLite table of recent searches. Its columns reuse the SearchManager
 * suggestion column names, so a row can be read directly as a search suggestion, and each search
 * text is stored only once.
 */
package me.welretor.db.tables;

import android.app.SearchManager;
import android.database.sqlite.SQLiteDatabase;

/**
 * Recent searches, in the SearchManager suggestion columns
 */
public class SearchSuggestTable extends BaseDatabaseTable {

    public interface SearchSuggestColumns {
        String TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;
        String TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;
        String INTENT_DATA = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
        String QUERY = SearchManager.SUGGEST_COLUMN_QUERY;
        /**
         * Declared INTEGER DEFAULT 0, so an insert that leaves it out stores 0.
         */
        String CREATED = "created";
    }

    public static void createTable(SQLiteDatabase db) {
        // TEXT_1 is unique with ON CONFLICT REPLACE. Inserting a text that is already stored
        // deletes the old row and inserts the new one with a new _ID and the new CREATED value;
        // the insert does not fail.
        db.execSQL("CREATE TABLE " + Tables.SEARCH_SUGGEST + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SearchSuggestColumns.TEXT_1 + " TEXT NOT NULL,"
                + SearchSuggestColumns.TEXT_2 + " TEXT,"
                + SearchSuggestColumns.INTENT_DATA + " TEXT,"
                + SearchSuggestColumns.QUERY + " TEXT,"
                + SearchSuggestColumns.CREATED + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + SearchSuggestColumns.TEXT_1 + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH_SUGGEST);
    }
}
