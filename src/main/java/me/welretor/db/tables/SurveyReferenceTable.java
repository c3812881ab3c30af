/*
 * Defines the table that ties a survey to an item, or to no item, along with the user's started
 * and complete values. It provides URIs that select rows by mapping id or by survey id, and the
 * create and drop statements.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A survey for an item (or a global survey when item_id is null) and how far the user got with it
 */
public class SurveyReferenceTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_REFERENCE).build();

    public interface SurveyReferenceColumns {
        String MAPPING_ID = "mapping_id";
        String SURVEY_ID = "survey_id";
        String ITEM_ID = "item_id";
        String STARTED = "started";
        String COMPLETE = "complete";
    }

    public static Uri buildMappingIdUri(String mappingId) {
        // The mapping id sits after a PATH_MAPPING_ID segment, and buildSurveyIdUri uses
        // PATH_SURVEY_ID instead. The two URIs therefore differ in their first segment, not in
        // their depth.
        return CONTENT_URI.buildUpon().appendPath(PATH_MAPPING_ID).appendPath(mappingId).build();
    }

    public static Uri buildSurveyIdUri(String surveyId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_ID).appendPath(surveyId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // SURVEY_ID is required. The pair (survey_id, item_id) is unique with REPLACE, but SQLite
        // treats NULLs as distinct in a UNIQUE constraint. Two rows for survey S with item_id NULL
        // therefore never conflict, and both remain. STARTED and COMPLETE default to 0.
        db.execSQL("CREATE TABLE " + Tables.SURVEY_REFERENCE + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SurveyReferenceColumns.MAPPING_ID + " TEXT,"
                + SurveyReferenceColumns.SURVEY_ID + " TEXT NOT NULL " + References.SURVEY_ID + ","
                + SurveyReferenceColumns.ITEM_ID + " TEXT,"
                + SurveyReferenceColumns.STARTED + " INTEGER DEFAULT 0,"
                + SurveyReferenceColumns.COMPLETE + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + SurveyReferenceColumns.SURVEY_ID + ", " + SurveyReferenceColumns.ITEM_ID
                + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEY_REFERENCE);
    }
}
