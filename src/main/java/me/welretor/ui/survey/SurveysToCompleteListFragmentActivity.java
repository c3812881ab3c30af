/*
 * An activity that shows the surveys-to-complete layout and closes when the action bar's home
 * button is pressed. createIntent puts the survey list into the launching intent under the key
 * "surveyslist". This class never reads that extra back, so any code that reads it must use the
 * same key.
 */
package me.welretor.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.SurveyToComplete;

public class SurveysToCompleteListFragmentActivity extends BaseFragmentActivity {

	/**
	 * The list is stored as a Serializable extra, so every element must be serializable when the
	 * intent is sent.
	 */
	public static Intent createIntent(Context context, ArrayList<SurveyToComplete> surveys){
		Intent intent = new Intent(context, SurveysToCompleteListFragmentActivity.class);
		intent.putExtra("surveyslist", surveys);
		return intent;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.surveys_to_complete_list_fragment_container);
		
		//Up Navigation Setup
	    if(getActionBar() != null){
	    	getActionBar().setHomeButtonEnabled(true);
	    	getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;

	       // Home (Up) finishes the activity, which returns to whatever screen is below it in the
	       // back stack rather than to a declared parent.
	       if(item.getItemId() == android.R.id.home){
	       	finish();
	       	handled = true;
	    } else {
	       handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
}
