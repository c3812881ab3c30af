/*
 * Defines the table that links a survey to a list, keyed by the mapping's own id. It also gives a
 * content URI for all mappings and one for a single mapping id, plus the create and drop
 * statements.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A survey attached to every item of a list
 */
public class SurveyListMappingTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_LIST_MAPPING).build();

    public interface SurveyListMappingColumns {
        String LIST_MAPPING_ID = "list_mapping_id";
        String LIST_ID = "list_id";
        String SURVEY_ID = "survey_id";
    }

    public static Uri buildMappingIdUri(String mappingId) {
        // Appends the mapping id directly after CONTENT_URI.
        // SurveyReferenceTable.buildMappingIdUri instead inserts a PATH_MAPPING_ID segment first.
        return CONTENT_URI.buildUpon().appendPath(mappingId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // LIST_MAPPING_ID is unique with REPLACE, so storing a mapping again overwrites it.
        // LIST_ID and SURVEY_ID may be null, and each is followed by its References clause.
        db.execSQL("CREATE TABLE " + Tables.SURVEY_LIST_MAPPING + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SurveyListMappingColumns.LIST_MAPPING_ID + " TEXT NOT NULL,"
                + SurveyListMappingColumns.LIST_ID + " TEXT " + References.LIST_ID + ","
                + SurveyListMappingColumns.SURVEY_ID + " TEXT " + References.SURVEY_ID + ","
                + "UNIQUE (" + SurveyListMappingColumns.LIST_MAPPING_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEY_LIST_MAPPING);
    }
}
