/*
 * Links a survey to a list by integer ids and writes that link through the survey list mapping
 * table. A disabled mapping deletes its own mapping row and also the survey's reference rows. An
 * active mapping only inserts its mapping row.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.SurveyListMappingTable;
import me.welretor.db.tables.SurveyReferenceTable;

/**
 * The {@link SurveyListMapping} class represents a SurveyListMapping in WelreTor Data
 * 
 *
 */
public class SurveyListMapping extends BaseModel {

	private static final long serialVersionUID = 1L;
	private int surveyId;
	private int listId;

	public int getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(int surveyId) {
		this.surveyId = surveyId;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	/**
	 * Columns are the mapping's own id, then the survey id and list id as integers.
	 */
	public ContentValues getContentValues(){
		final ContentValues cv = new ContentValues();
		cv.put("list_mapping_id", id);
		cv.put("survey_id", surveyId);	
		cv.put("list_id", listId);
		return cv;
	}

	@Override
	public String toString() {
		return "SurveyListMapping{" +
				"surveyId=" + surveyId +
				", listId=" + listId +
				'}';
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if(isDisabled()) {
			batch.add(ContentProviderOperation.newDelete(SurveyListMappingTable.buildMappingIdUri(id)).build());
			// Turns the integer survey id into a string for the URI builder; this delete also
			// drops the survey's reference rows, not just this mapping.
			batch.add(ContentProviderOperation.newDelete(SurveyReferenceTable.buildSurveyIdUri(surveyId + "")).build());

		}
		else {
			// An active mapping adds no reference row; only the mapping table is written.
			batch.add(ContentProviderOperation.newInsert(SurveyListMappingTable.CONTENT_URI).withValues(getContentValues()).build());
		}
		return batch;
	}

}
