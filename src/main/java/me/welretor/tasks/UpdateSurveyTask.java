/*
 * Records that a survey was started or completed, for one item or survey-wide, in the survey
 * reference table on a background thread, then calls an optional callback on the main thread. The
 * static helpers build a SurveyReference with the right flags and execute a task with it.
 * completeSurvey also stores completion in StateManager straight after queuing the task, without
 * waiting for the database write. doInBackground updates the matching row, inserts one when an
 * item-specific reference is missing, and notifies observers of the affected URI.
 */
package me.welretor.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.SurveyReference;

import org.apache.commons.lang3.StringUtils;

public class UpdateSurveyTask extends AsyncTask<SurveyReference, Void, Void> {
	
	private Context 			mContext;
	private SurveyUpdatedCallback	mCallback;
	
	public UpdateSurveyTask(Context context, SurveyUpdatedCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	public static void startSurvey(String surveyId, String itemId, SurveyUpdatedCallback callback)
	{
		// The application instance serves as the context, so callers need not supply one.
		Context context = WelreTorApplication.getInstance();
		SurveyReference ref = new SurveyReference();
		ref.setSurveyId(surveyId);
		ref.setItemId(itemId);
		ref.setStarted(true);
		
		UpdateSurveyTask task = new UpdateSurveyTask(context, callback);
		task.execute(ref);
		
	}
	
	public static void completeSurvey(final String surveyId, final String itemId, SurveyUpdatedCallback callback)
	{
		Context context = WelreTorApplication.getInstance();
		SurveyReference ref = new SurveyReference();
		ref.setSurveyId(surveyId);
		ref.setItemId(itemId);
		ref.setStarted(true);
		ref.setCompleted(true);
		
		UpdateSurveyTask task = new UpdateSurveyTask(context, callback);
		task.execute(ref);
		
		// execute returns at once, so this runs regardless of whether the background write has
		// finished or succeeded.
		StateManager.storeSurveyComplete(surveyId, itemId);
	}
	
	@Override
	protected Void doInBackground(SurveyReference... params) {
		// Only the first reference is processed; any further arguments passed to execute are
		// ignored.
		SurveyReference ref = params[0];
		ContentValues vals = DDProvider.getContentValuesForSurveyReference(ref.getItemMappingId(), ref.getSurveyId(), ref.getItemId(), ref.isStarted(), ref.isCompleted());
		Uri uri = SurveyReferenceTable.CONTENT_URI;
		
		// A null, empty or whitespace-only item id selects the survey-wide row whose item_id is
		// NULL; unlike the item branch, no row is inserted when none matches.
		if(StringUtils.isBlank(ref.getItemId()))
		{
			String selection = "survey_id = ? AND item_id IS NULL";
			// String.valueOf turns a null survey id into the text "null" rather than passing null
			// as an argument.
			String[] selectionArgs = new String[]{String.valueOf(ref.getSurveyId())};
			mContext.getContentResolver().update(uri, vals, selection, selectionArgs);

			mContext.getContentResolver().notifyChange(SurveyTable.GLOBAL_SURVEY_URI, null);
		}
		else
		{
			String selection = "survey_id = ? AND item_id = ?";
			String[] selectionArgs = new String[]{ref.getSurveyId(), ref.getItemId()};
			
			int changedRows = mContext.getContentResolver().update(uri, vals, selection, selectionArgs);
			
			// No existing reference for this item yet, so create one
			if(changedRows == 0)
			{
				mContext.getContentResolver().insert(uri, vals);
			}
			
			// Observers of this item's survey list are told to requery, whether the row was
			// updated or inserted.
			mContext.getContentResolver().notifyChange(SurveyTable.buildSurveysForItemIdUri(ref.getItemId()), null);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// onPostExecute runs on the main thread, so the callback may touch views; a null callback
		// is allowed.
		if(mCallback != null)
		{
			mCallback.surveyUpdated();
		}
	}
	
	public static interface SurveyUpdatedCallback
	{
		public void surveyUpdated();
	}
}
