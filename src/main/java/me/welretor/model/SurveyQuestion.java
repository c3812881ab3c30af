/*
 * Moves a survey question between a database cursor, ContentValues for the survey questions table
 * and content provider operations for a sync batch. The cursor constructor reads columns by
 * position and decodes the options column from JSON. getContentValues writes the same data back by
 * column name and encodes the options as JSON. getContentProviderOperation uses isDisabled,
 * inherited from BaseModel, to choose between deleting the row by id and inserting the full
 * values.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.tables.SurveyQuestionsTable;

import org.apache.commons.lang3.StringUtils;

/**
 * A question of a survey: free response (type 1) or multiple choice (type 2, with its options and the
 * least and most options to pick).
 */
public class SurveyQuestion extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String surveyId;
    private String name;
    private String description;
    private int type;
    private List<SurveyQuestionOption> options;
    private int minSelections;
    private int maxSelections;
    private int points;
    private int displayOrder;

    public SurveyQuestion() {
    }

    /**
     * Reads a question from a cursor built from UtilCursor.ISurveyQuestionsQuery.PROJECTION
     */
    public SurveyQuestion(Cursor cursor) {
        super();
        this.description = cursor.getString(1);
        this.name = cursor.getString(2);
        // Options are stored as a JSON array string, and a null or blank column is not parsed at
        // all.
        String optionsJson = cursor.getString(3);
        if (StringUtils.isNotBlank(optionsJson)) {
            this.options = sGson.fromJson(optionsJson, new TypeToken<List<SurveyQuestionOption>>() {
            }.getType());
        }
        // This also covers Gson returning null, for example for the JSON text null, so a question
        // built from a cursor always has a non-null option list.
        if (this.options == null) {
            this.options = new ArrayList<>();
        }
        // Columns are read by position, so indexes 1 to 11 must stay in step with the projection's
        // column order; index 0 is not read here.
        this.id = cursor.getString(4);
        this.surveyId = cursor.getString(5);
        this.type = cursor.getInt(6);
        this.updated = new Date(cursor.getLong(7));
        this.minSelections = cursor.getInt(8);
        this.maxSelections = cursor.getInt(9);
        this.points = cursor.getInt(10);
        this.displayOrder = cursor.getInt(11);
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("question_id", id);
        cv.put("survey_id", surveyId);
        cv.put("name", name);
        cv.put("description", description);
        // Null options are written as an empty JSON array, which the cursor constructor reads back
        // as an empty list, not null.
        cv.put("options", sGson.toJson(options != null ? options : new ArrayList<SurveyQuestionOption>()));
        cv.put("type", type);
        // A missing updated date is stored as 0, which the cursor constructor turns into new
        // Date(0), the epoch, rather than null.
        cv.put("updated", updated != null ? updated.getTime() : 0);
        cv.put("min_selections", minSelections);
        cv.put("max_selections", maxSelections);
        cv.put("points", points);
        cv.put("survey_display_order", displayOrder);
        return cv;
    }

    /**
     * Inserts the question, or deletes it when the server disabled it
     */
    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A disabled question becomes a delete addressed only by its id, so the id must be set;
        // either way the batch holds exactly one operation.
        if (isDisabled()) {
            batch.add(ContentProviderOperation.newDelete(SurveyQuestionsTable.buildQuestionForIdUri(id)).build());
        } else {
            // Every column from getContentValues goes into the insert, so a new column must be
            // added there to be saved.
            batch.add(ContentProviderOperation.newInsert(SurveyQuestionsTable.CONTENT_URI)
                    .withValues(getContentValues()).build());
        }
        return batch;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return 1 for a free response question, 2 for a multiple choice one
     */
    public int getType() {
        return type;
    }

    public List<SurveyQuestionOption> getOptions() {
        return options;
    }

    public int getMinSelections() {
        return minSelections;
    }

    public int getMaxSelections() {
        return maxSelections;
    }

    @Override
    public String toString() {
        return "SurveyQuestion{id='" + id + "', surveyId='" + surveyId + "', name='" + name + "', type=" + type
                + ", minSelections=" + minSelections + ", maxSelections=" + maxSelections + ", options=" + options + '}';
    }
}
