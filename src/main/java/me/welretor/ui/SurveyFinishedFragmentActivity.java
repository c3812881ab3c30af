/*
 * Hosts the survey-finished screen: createIntent serializes a Survey into the "survey" extra, and
 * onCreatePane reads it back to build a SurveyFinishedFragment.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.model.Survey;

public class SurveyFinishedFragmentActivity extends
		BaseNavigationDrawerFragmentActivity {

	private static final String SURVEY = "survey";
	
	public static Intent createIntent(Context context, Survey survey) {
		Intent intent = new Intent(context, SurveyFinishedFragmentActivity.class);
		intent.putExtra(SURVEY, survey);
		
		return intent;
	}


	@Override
	protected Fragment onCreatePane() {
		Bundle extras = getIntent().getExtras();
		// The key must match the one createIntent writes.
		Survey survey = (Survey) extras.getSerializable(SURVEY);
		
		return SurveyFinishedFragment.createFragment(survey);
	}
}
