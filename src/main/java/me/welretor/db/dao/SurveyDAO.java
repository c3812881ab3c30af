/*
 * Runs read queries over the surveys and survey_reference tables, and records which surveys have
 * been started or completed. survey_reference rows carry started and complete flags per survey_id
 * and item_id. They are joined with LEFT OUTER JOIN so that surveys without such a row still
 * appear. Query methods read ids from the URI, return null when DAOUtils.isValidId rejects one,
 * and hand back raw cursors for the caller to close. updateStartedAndCompletedSurveys writes the
 * reference rows that the read methods later join against.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class SurveyDAO {

    /**
     * Database handle supplied by the caller; every query and update here runs on it, and nothing
     * in this class closes it.
     */
    SQLiteDatabase mDb;

    SurveyDAO(SQLiteDatabase db) {
        this.mDb = db;
    }

    protected Cursor getSurveyReference(String[] projection) {

        String cols = DAOUtils.getColumsfromProj(projection);
        String ALL_SURVEYS = "SELECT DISTINCT " + cols + " FROM " + "survey_reference";

        return mDb.rawQuery(ALL_SURVEYS, null);
    }

    protected Cursor getGlobalSurveys(String[] projection, String sortOrder) {
        // Cloned so the caller's projection array is left untouched; the projection must have at
        // least three columns, and the third is the one aliased as complete.
        String[] proj = projection.clone();
        // A global survey with no survey_reference row yields NULL from the outer join; IFNULL
        // turns that into 0, so it reads as not complete.
        proj[2] = "IFNULL(" + proj[2] + ", 0) AS complete";
        String cols = DAOUtils.getColumsfromProj(proj);
        // sortOrder is concatenated directly into the SQL, so it must be a valid ORDER BY
        // expression.
        String ALL_SURVEYS = "SELECT DISTINCT " + cols + " FROM " + "surveys" + " LEFT OUTER JOIN "
                + "survey_reference" + " ON " + "survey_reference"
                + ".survey_id = " + "surveys" + ".survey_id" + " WHERE "
                + "surveys" + ".is_global=1" + " ORDER BY " + sortOrder;
        return mDb.rawQuery(ALL_SURVEYS, null);
    }

    protected Cursor getSurveyBySurveyAndItemId(Uri uri, String[] projection, String sortOrder) {
        String item_id = null;
        List<String> pathsegments = uri.getPathSegments();
        // The item id is the path segment that follows the literal segment "item"; when no such
        // segment exists, item_id stays null.
        for (int i = 0; i < pathsegments.size(); i++) {
            if (pathsegments.get(i).equals("item")) {
                item_id = pathsegments.get(i + 1);
                break;
            }
        }
        // Last - Survey Id, either single or multiple
        Cursor cursor;
        // The last segment may hold one id or several separated by commas, e.g. ".../12,15" gives
        // two ids; a single invalid id makes the whole lookup return null.
        String[] surveyIds = uri.getLastPathSegment().split(",");
        for (int i = 0; i < surveyIds.length; i++) {
            if (!DAOUtils.isValidId(surveyIds[i])) {
                return null;
            }
        }
        String selection = "surveys" + "." + "survey_id" + " IN (" + DAOUtils.makePlaceholders(surveyIds.length) + ") ";

        String cols = DAOUtils.getColumsfromProj(projection);
        // The item_id test sits in the ON clause rather than in WHERE, so surveys with no
        // reference row for this item still appear, with null reference columns.
        String tables = String.format(
                "surveys LEFT OUTER JOIN survey_reference ON survey_reference.survey_id = surveys.survey_id AND %s.%s = ?",
                "survey_reference", "item_id");
        String ITEM_SURVEYS = "SELECT distinct " + cols + " FROM " + tables + " where " + selection + " order by "
                + sortOrder;
        // Bind order must follow placeholder order: the item id for the join's ? comes first, then
        // the survey ids for the IN list, e.g. [item, 12, 15].
        cursor = mDb.rawQuery(ITEM_SURVEYS, ArrayUtils.addAll(new String[]{item_id}, surveyIds));
        return cursor;
    }

    protected Cursor getSurveysForItemId(Uri uri, String[] projection, String sortOrder) {
        String[] proj = projection.clone();
        proj[2] = "IFNULL(" + proj[2] + ", 0) AS complete";
        // Last - Item Id
        String itemId = uri.getLastPathSegment();
        Cursor cursor;
        if (!DAOUtils.isValidId(itemId)) {
            return null;
        }

        // First source of survey ids: surveys mapped, through survey_list_mapping, to the list the
        // item belongs to.
        SQLiteQueryBuilder surveyIdsFromListMappingQB = new SQLiteQueryBuilder();
        surveyIdsFromListMappingQB.setTables(String.format("%s AS i " + "LEFT OUTER JOIN %s AS l ON i.%s = l.%s "
                        + "LEFT OUTER JOIN %s AS slm ON l.%s = slm.%s",
                "items",
                "list", "list_id", "list_id",
                "survey_list_mapping", "list_id",
                "list_id"));
        String suveyIdsFromListMapping = surveyIdsFromListMappingQB.buildQuery(new String[]{"i.id", "slm."
                + "survey_id"}, null, null, null, null, null);

        // Second source of survey ids: surveys referenced directly for the item in
        // survey_reference.
        SQLiteQueryBuilder surveyIdsFromItemMappingQB = new SQLiteQueryBuilder();
        surveyIdsFromItemMappingQB.setTables(String.format("%s AS i LEFT OUTER JOIN %s AS sr ON i.%s = sr.%s",
                "items",
                "survey_reference", "id", "item_id"));
        String surveyIdsFromItemMappings = surveyIdsFromItemMappingQB.buildQuery(new String[]{"i.id",
                "sr.survey_id"}, null, null, null, null, null);

        // Combine everything together
        SQLiteQueryBuilder surveyIdsForItemQB = new SQLiteQueryBuilder();
        // The UNION merges both sources into (id, survey_id) pairs and drops duplicates, so a
        // survey reachable both ways appears once.
        String surveyIdsForItem = surveyIdsForItemQB.buildUnionQuery(new String[]{suveyIdsFromListMapping,
                surveyIdsFromItemMappings}, null, null);

        String joinedWithItem = " LEFT OUTER JOIN ( " + surveyIdsForItem + " ) b ON i.id= b.id";

        // The inner join drops pairs whose survey_id has no match in surveys, including the null
        // survey_id pairs produced by the outer joins above.
        String joinedWithSurveys = joinedWithItem + " JOIN surveys ON b.survey_id = surveys.survey_id";
        String joinedWithSurveyReference = joinedWithSurveys
                + String.format(" LEFT OUTER JOIN %s ON %s.%s = %s.%s AND %s.%s = ?",
                "survey_reference",
                "surveys", "survey_id",
                "survey_reference",
                "survey_id", "survey_reference",
                "item_id");

        SQLiteQueryBuilder fullQB = new SQLiteQueryBuilder();
        fullQB.setDistinct(true);
        fullQB.setTables("items" + " AS i " + joinedWithSurveyReference);
        // Two arguments for two placeholders: survey_reference.item_id in the join precedes i.id
        // in WHERE, and both take the same item id.
        cursor = fullQB.query(mDb, proj, "i." + "id" + " = ?", new String[]{itemId,
                itemId}, null, null, null);

        return cursor;
    }

    protected Cursor getSurveyById(Uri uri, String[] projection) {
        String cols = DAOUtils.getColumsfromProj(projection);
        String suveyId = uri.getLastPathSegment();
        Cursor cursor;
        if (!DAOUtils.isValidId(suveyId)) {
            return null;
        }

        // A survey with several survey_reference rows can produce several rows, one for each
        // distinct combination of the projected columns.
        String selection = "surveys" + "." + "survey_id" + " = ?";

        String SURVEY_BY_ID = "SELECT distinct " + cols + " FROM surveys LEFT OUTER JOIN survey_reference ON survey_reference.survey_id = surveys.survey_id" + " where "
                + selection;
        cursor = mDb.rawQuery(SURVEY_BY_ID, new String[]{suveyId});

        return cursor;
    }

    protected void updateStartedAndCompletedSurveys(Uri uri) {
        // QuestionIds is a comma-separated list, and without it nothing is written; ItemId is
        // optional and narrows both updates to that item's reference rows.
        String questionIds = uri.getQueryParameter("QuestionIds");
        String itemId = uri.getQueryParameter("ItemId");

        if (StringUtils.isBlank(questionIds)) {
            return;
        }

        String itemIdFragment = "";
        Object[] itemIdArgs = new Object[0];
        if (StringUtils.isNotBlank(itemId)) {
            itemIdFragment = " AND item_id = ?";
            itemIdArgs = new Object[]{itemId};
        }

        String[] questionIdArr = questionIds.split(",");
        for (int i = 0; i < questionIdArr.length; i++) {
            questionIdArr[i] = questionIdArr[i].trim();
        }
        String questionIdPlaceholders = DAOUtils.makePlaceholders(questionIdArr.length);

        // Arguments follow placeholder order in the UPDATE statements: the question ids for the
        // subquery come first, then the item id for the trailing fragment when it is present.
        Object[] updateArgs = new Object[questionIdArr.length + itemIdArgs.length];
        System.arraycopy(questionIdArr, 0, updateArgs, 0, questionIdArr.length);
        System.arraycopy(itemIdArgs, 0, updateArgs, questionIdArr.length, itemIdArgs.length);

        // select the ids of the surveys that have questions among the
        // questions selected
        String startedSurveys = "SELECT distinct survey_questions.survey_id FROM survey_questions WHERE survey_questions.question_id IN (" + questionIdPlaceholders + ")";

        // Save the started surveys as survey References
        // (INSERT or IGNORE apparently exists!)
        Cursor startedSurveysCursor = mDb.rawQuery(startedSurveys, questionIdArr);
        if (startedSurveysCursor != null) {
            if (startedSurveysCursor.moveToFirst()) {
                do {
                    // Rows are inserted before the updates so that each started survey has a
                    // survey_reference row for them to mark; CONFLICT_IGNORE leaves an existing
                    // row as it is.
                    mDb.insertWithOnConflict("survey_reference", null,
                            DDProvider.getContentValuesForSurveyReference(null, startedSurveysCursor.getString(0),
                                    itemId, false, false), SQLiteDatabase.CONFLICT_IGNORE);
                } while (startedSurveysCursor.moveToNext());
            }
            startedSurveysCursor.close();
        }

        // Update started surveys for selected question ids
        String updateStartedSurveys = "UPDATE survey_reference SET started = 1  WHERE survey_id IN ("
                + startedSurveys + ")" + itemIdFragment;
        // Marks as started every survey that has at least one of the given questions.
        mDb.execSQL(updateStartedSurveys, updateArgs);

        String uncompletedSurveys = "SELECT distinct survey_questions.survey_id FROM survey_questions WHERE survey_questions.question_id NOT IN (" + questionIdPlaceholders + ")";

        // A survey counts as complete when none of its questions lies outside the given list.
        // Example: ids q1,q2, where S1 has q1,q2 and S2 has q1,q3; the subquery yields S2, so only
        // S1 gets complete = 1, while both were marked started.
        String updateCompletedSurveys = "UPDATE survey_reference SET complete = 1  WHERE survey_id NOT IN ("
                + uncompletedSurveys + ")" + itemIdFragment;
        mDb.execSQL(updateCompletedSurveys, updateArgs);
    }
}
