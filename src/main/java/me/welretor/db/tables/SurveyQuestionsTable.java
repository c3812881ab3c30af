/*
 * Defines the survey questions table, the URIs for all questions, a survey's questions and one
 * question, and a default sort by display order. The create statement gives each numeric setting a
 * default of 0 and keeps one row per question id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SurveyQuestionsTable extends BaseDatabaseTable {

    /**
     * Questions come back in ascending display order. The underlying column is named
     * survey_display_order, not display_order.
     */
    public static final String DEFAULT_SORT = SurveyQuestionsColumns.DISPLAY_ORDER + " ASC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEY_QUESTIONS).build();

    public interface SurveyQuestionsColumns {
        String QUESTION_ID = "question_id";
        String SURVEY_ID = "survey_id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String OPTIONS = "options";
        String TYPE = "type";
        String UPDATED = "updated";
        String MIN_SELECTIONS = "min_selections";
        String MAX_SELECTIONS = "max_selections";
        String POINTS = "points";
        String DISPLAY_ORDER = "survey_display_order";
    }

    public static Uri buildQuestionsForSurveyUri(String surveyId) {
        // Builds CONTENT_URI/PATH_SURVEY/surveyId, which is two segments after the base path.
        // buildQuestionForIdUri puts the question id straight after the base path instead.
        return CONTENT_URI.buildUpon().appendPath(PATH_SURVEY).appendPath(surveyId).build();
    }

    public static Uri buildQuestionForIdUri(String questionId) {
        return CONTENT_URI.buildUpon().appendPath(questionId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // A question inserted without MIN_SELECTIONS or MAX_SELECTIONS gets 0 for both, and TYPE,
        // UPDATED and POINTS also default to 0. A second row with the same QUESTION_ID replaces
        // the first.
        db.execSQL("CREATE TABLE " + Tables.SURVEY_QUESTIONS + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SurveyQuestionsColumns.QUESTION_ID + " TEXT NOT NULL,"
                + SurveyQuestionsColumns.SURVEY_ID + " TEXT,"
                + SurveyQuestionsColumns.NAME + " TEXT,"
                + SurveyQuestionsColumns.DESCRIPTION + " TEXT,"
                + SurveyQuestionsColumns.OPTIONS + " TEXT,"
                + SurveyQuestionsColumns.TYPE + " INTEGER DEFAULT 0,"
                + SurveyQuestionsColumns.UPDATED + " INTEGER DEFAULT 0,"
                + SurveyQuestionsColumns.MIN_SELECTIONS + " INTEGER DEFAULT 0,"
                + SurveyQuestionsColumns.MAX_SELECTIONS + " INTEGER DEFAULT 0,"
                + SurveyQuestionsColumns.POINTS + " INTEGER DEFAULT 0,"
                + SurveyQuestionsColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + SurveyQuestionsColumns.QUESTION_ID + ") ON CONFLICT REPLACE)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEY_QUESTIONS);
    }
}
