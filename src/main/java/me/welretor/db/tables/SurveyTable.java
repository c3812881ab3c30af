/*
 * Defines the surveys table and the URIs for reaching surveys: all surveys, global ones, one by
 * id, an item's surveys, one survey for an item, and an update URI. The update URI carries the
 * answered question ids and an optional item id in its query string. createTable keeps a single
 * row per survey id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.apache.commons.lang3.StringUtils;

public class SurveyTable extends BaseDatabaseTable {

    /**
     * These are the names of the query parameters that buildUpdateCompletedSurveysUri writes, and
     * whoever handles that URI must read them under the same names.
     */
    public static final String QUESTION_IDS = "QuestionIds";
    public static final String ITEM_ID = "ItemId";

    /**
     * The column is qualified as surveys.name, so this sort only works in a query whose FROM
     * clause names a table or alias called surveys.
     */
    public static final String DEFAULT_SORT = "surveys." + SurveyColumns.NAME + " COLLATE LOCALIZED";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY).build();

    public static final Uri GLOBAL_SURVEY_URI = CONTENT_URI.buildUpon().appendPath(PATH_GLOBAL).build();

    public interface SurveyColumns {
        String SURVEY_ID = "survey_id";
        String APPLICATION_ID = "application_id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String ITEM_ID = "item_id";
        String IS_GLOBAL = "is_global";
        String UPDATED = "updated";
    }

    public static Uri buildSurveyForId(String surveyId) {
        return CONTENT_URI.buildUpon().appendPath(surveyId).build();
    }

    /**
     * The surveys of an item: its own survey mappings and the ones of its list
     */
    public static Uri buildSurveysForItemIdUri(String itemId) {
        // Builds CONTENT_URI/PATH_ITEM/itemId. buildSurveyForItemUri adds a third segment, the
        // survey id, so the two differ only by their depth.
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    /**
     * One survey with the progress the user made on it for the given item
     */
    public static Uri buildSurveyForItemUri(String itemId, String surveyId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).appendPath(surveyId).build();
    }

    /**
     * Update uri that marks as started / complete the surveys of the given answered questions
     */
    public static Uri buildUpdateCompletedSurveysUri(String questionIdsCSV, String itemId) {
        // For example, questionIdsCSV "q1,q2" with a blank itemId gives
        // PATH_UPDATED_COMPLETED_SURVEYS with a QuestionIds parameter holding q1,q2 (encoded) and
        // no ItemId.
        Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(PATH_UPDATED_COMPLETED_SURVEYS)
                .appendQueryParameter(QUESTION_IDS, questionIdsCSV);
        // A null, empty or whitespace itemId leaves ItemId out entirely, rather than sending it as
        // an empty value.
        if (StringUtils.isNotBlank(itemId)) {
            builder.appendQueryParameter(ITEM_ID, itemId);
        }
        return builder.build();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.SURVEYS + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SurveyColumns.SURVEY_ID + " TEXT NOT NULL,"
                + SurveyColumns.APPLICATION_ID + " TEXT,"
                + SurveyColumns.NAME + " TEXT,"
                + SurveyColumns.DESCRIPTION + " TEXT,"
                + SurveyColumns.ITEM_ID + " TEXT,"
                + SurveyColumns.IS_GLOBAL + " INTEGER DEFAULT 0,"
                + SurveyColumns.UPDATED + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + SurveyColumns.SURVEY_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEYS);
    }
}
