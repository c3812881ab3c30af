/*
 * Models a survey that can be loaded from a cursor row and written back through content-provider
 * operations. The constructor maps fixed column positions and turns integer flags into booleans.
 * getContentValues serializes only the descriptive fields, without the completed and started
 * flags. getContentProviderOperation then either deletes the survey and its references, or inserts
 * it and adds one global reference when isGlobal is set.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;

public class Survey extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String applicationId;
	private String name;
	private String description;
	private List<SurveyQuestion> questions;
	private String itemId;
	private boolean completed;
	private boolean started;
	private boolean isGlobal;

	/**
	 * Column positions: 1 application id, 2 completed, 3 started, 4 survey id, 5 updated time in
	 * milliseconds, 6 name, 7 description, 8 item id, 9 global flag.
	 */
	public Survey(Cursor cursor) {
		super();
		this.id = cursor.getString(4);
		this.itemId = cursor.getString(8);
		this.applicationId = cursor.getString(1);
		this.name = cursor.getString(6);
		this.description = cursor.getString(7);
		this.updated = new Date(cursor.getLong(5));

		// A NULL completed column counts as not completed; any non-zero value means completed.
		if(cursor.isNull(2)) {
			this.completed = false;
		}
		else {
			this.completed = cursor.getInt(2) == 0 ? false : true; // Convert from integer to boolean

		}

		// Same rule for started: NULL or 0 gives false, any other integer gives true.
		if(cursor.isNull(3)) {
			this.started = false;
		}
		else {
			this.started = cursor.getInt(3) == 0 ? false : true; // Convert from integer to boolean
		}
		// Stricter than the flags above: only exactly 1 marks the survey global, so 2 would give
		// false.
		this.isGlobal = cursor.getInt(9) == 1 ? true : false;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<SurveyQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(List<SurveyQuestion> questions) {
		this.questions = questions;
	}

	public String getItemId(){
		return this.itemId;
	}

	public void setItemId(String itemId){
		this.itemId = itemId;
	}

	public boolean isCompletedByCurrentUser() {
		return completed;
	} 

	public void setCompletedByCurrentUser(boolean completedByCurrentUser) {
		this.completed = completedByCurrentUser;
	} 

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}

	/**
	 * The completed and started flags are not part of these values; getUpdated() must be non-null.
	 */
	public ContentValues getContentValues() {
		final ContentValues cv = new ContentValues();
		cv.put("survey_id", getId());
		cv.put("application_id", getApplicationId());	
		cv.put("name", getName());
		cv.put("description", getDescription());
		// Stored as epoch milliseconds, matching how the constructor reads column 5 back with new
		// Date(long).
		cv.put("updated", getUpdated().getTime());
		cv.put("item_id", getItemId());
		cv.put("is_global", isGlobal);
		return cv;
	}

	@Override
	public String toString() {
		return "Survey{" +
				"id='" + id + '\'' +
				", itemId='" + itemId + '\'' +
				", applicationId='" + applicationId + '\'' +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", completed=" + completed +
				", started=" + started +
				", isGlobal=" + isGlobal +
				", questions=" + questions +
				'}';
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if(isDisabled()){
			// Deletes the survey row and every reference row keyed by the same survey id, so no
			// references outlive it.
			batch.add(ContentProviderOperation.newDelete(SurveyTable.buildSurveyForId(id)).build());
			batch.add(ContentProviderOperation.newDelete(SurveyReferenceTable.buildSurveyIdUri(id)).build());

		}
		else{
			// Inserts against the table-wide URI rather than a per-id URI.
			batch.add(ContentProviderOperation.newInsert(SurveyTable.CONTENT_URI).withValues(getContentValues()).build());

			if(isGlobal) {
				// A global survey gets a reference row with only the survey id set, and no mapping
				// or item id.
				batch.add(ContentProviderOperation.newInsert(SurveyReferenceTable.CONTENT_URI).withValues(DDProvider.getContentValuesForSurveyReference(null, id, null, false, false)).build());
			}
		}
		return batch;
	}

}
