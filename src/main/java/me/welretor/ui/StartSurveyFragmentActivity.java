/*
 * Hosts the screen that starts a survey. Each static factory packs either a survey id or a
 * serialized Survey into the Intent extras, with optional item and activity ids. onCreatePane
 * reads those extras back under the same keys and picks the matching StartSurveyFragment factory
 * to build the single pane.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.model.Survey;

import org.apache.commons.lang3.StringUtils;

public class StartSurveyFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	private static final String SURVEY = "survey";
	
	private static final String SURVEY_ID = "surveyid";
	
	private static final String ITEM_ID = "itemId";
	
	/**
	 * Carries only the survey id, with no Survey object, so onCreatePane takes its id branch and
	 * the "survey" extra reads back as null.
	 */
	public static Intent createIntent(Context context, String surveyId, String itemId, String activityId) {
		Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
		intent.putExtra(SURVEY_ID, surveyId);
		intent.putExtra(ITEM_ID, itemId);
		// "activity_id" is written as a literal here and read back with the same literal in
		// onCreatePane, so the two spellings must stay identical.
		intent.putExtra("activity_id", activityId);
		
		return intent;
	}
	
	public static Intent createIntent(Context context, Survey survey) {
		Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
		intent.putExtra(SURVEY, survey);
		
		return intent;
	}
	
	public static Intent createIntent(Context context, Survey survey, String itemId, String activityId) {
		Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
		intent.putExtra(SURVEY, survey);
		intent.putExtra(ITEM_ID, itemId);
		intent.putExtra("activity_id", activityId);
		
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		Bundle extras = getIntent().getExtras();
		Survey survey = (Survey) extras.getSerializable(SURVEY);
		String surveyid = extras.getString(SURVEY_ID);
		String itemId = extras.getString(ITEM_ID);
		String activityId = extras.getString("activity_id");
		StartSurveyFragment fragment;
		
		// A non-blank survey id wins over everything else; an item id matters only when no id is
		// present, and the plain Survey path is the fallback when both are blank.
		if(StringUtils.isNotBlank(surveyid)) {
			fragment = StartSurveyFragment.createFragment(surveyid, itemId, activityId);
		} else if(StringUtils.isNotBlank(itemId)){
			// Reached from the third factory, where the Survey object and an item id travel
			// together.
			fragment = StartSurveyFragment.createFragment(survey, itemId, activityId);
		} else {
			fragment = StartSurveyFragment.createFragment(survey, activityId);
		}
		
		
		return fragment;
	}
}
