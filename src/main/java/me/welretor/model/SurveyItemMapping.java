/*
 * Links a survey to an item through the survey reference table, keyed by this object's own id. If
 * the object is disabled, the batch deletes the reference row for that id. Otherwise it inserts a
 * reference row that carries the mapping id, survey id and item id.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.SurveyReferenceTable;

/**
 * The {@link SurveyItemMapping} class represents a SurveyItemMapping in WelreTor Data
 * 
 *
 */
public class SurveyItemMapping extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String itemId;
	private String surveyId;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	@Override
	public String toString() {
		return "SurveyItemMapping{" +
				"itemId=" + itemId +
				", surveyId=" + surveyId +
				'}';
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		if(isDisabled()) {
			// Deletes by mapping id, so other references to the same survey stay in place.
			batch.add(ContentProviderOperation.newDelete(SurveyReferenceTable.buildMappingIdUri(id)).build());
		}
		else {
			// Both trailing flags are passed as false for every mapping.
			batch.add(ContentProviderOperation.newInsert(SurveyReferenceTable.CONTENT_URI).withValues(DDProvider.getContentValuesForSurveyReference(id, surveyId, itemId, false, false)).build());
		}
		return batch;
	}

}
