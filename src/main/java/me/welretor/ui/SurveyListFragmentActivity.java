/*
 * Hosts the survey list: createIntent stores an optional item id, and onCreatePane passes it to
 * SurveyListFragment, where null means all surveys.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class SurveyListFragmentActivity extends
		BaseNavigationDrawerFragmentActivity {

	public static final String ITEM_ID = "itemId";
	
	public static Intent createIntent(Context context, String itemId) {
		Intent intent = new Intent(context, SurveyListFragmentActivity.class);
		intent.putExtra(ITEM_ID, itemId);
		
		return intent;
	}
	
	@Override
	protected Fragment onCreatePane() {
		// A missing extra gives null, which the fragment treats as unfiltered.
		String itemId = getIntent().getStringExtra(ITEM_ID);
		
		return SurveyListFragment.createFragment(itemId);
	}

}
