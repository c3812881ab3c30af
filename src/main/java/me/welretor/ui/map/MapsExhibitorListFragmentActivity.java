/*
 * Hosts a MapsExhibitorListFragment and chooses its mode from the launching intent's extras. The
 * three static builders each produce one kind of intent: a level plus an excluded booth (filtered
 * mode), a list of exhibitor ids (cluster mode), or no extras (all booths). onCreate tests for the
 * id list first, then for the level pair, and otherwise falls back to the plain fragment. The home
 * button finishes the activity.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Shell activity hosting a {@link MapsExhibitorListFragment}, built from the
 * activity's intent extras.
 */
public class MapsExhibitorListFragmentActivity extends BaseFragmentActivity {
	

	/**
	 * Both extras must be non-null for onCreate to pick filtered mode; if either is null, the
	 * plain list is shown.
	 */
	public static Intent createMapsExhibitorFragmentIntent(Context context, String selectedLevel, String excludedExhibitorId) {
		Intent mapsActivity = new Intent(context, MapsExhibitorListFragmentActivity.class);
		mapsActivity.putExtra("selectedLevelKey", selectedLevel);
		mapsActivity.putExtra("excludedBoothIdKey", excludedExhibitorId);				
		return mapsActivity; 
	} 

	public static Intent createMapsExhibitorFragmentIntent(Context context,ArrayList<String> exhibitorIds) {
		Intent mapsActivity = new Intent(context, MapsExhibitorListFragmentActivity.class);
		mapsActivity.putStringArrayListExtra(MapsExhibitorListFragment.EXHIBITOR_IDS, exhibitorIds);
		return mapsActivity;
	}

	public static Intent createMapsExhibitorFragmentIntent(Context context) {
		return new Intent(context, MapsExhibitorListFragmentActivity.class);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MapsExhibitorListFragment mapfrag;

		// If an intent carries both an id list and the level extras, the id list wins.
		if (getIntent() != null 
				&& getIntent().getExtras() != null 
				&& getIntent().getExtras().getStringArrayList(MapsExhibitorListFragment.EXHIBITOR_IDS) != null) {
			mapfrag = MapsExhibitorListFragment.createInstance(getIntent().getExtras().getStringArrayList(MapsExhibitorListFragment.EXHIBITOR_IDS));			
		} 


		else if (	getIntent() != null 
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().getString("excludedBoothIdKey") != null
				&& getIntent().getExtras().getString("selectedLevelKey") != null){
			mapfrag = MapsExhibitorListFragment.createInstance(getIntent().getExtras().getString("excludedBoothIdKey"), getIntent().getExtras().getString("selectedLevelKey"));			
		}
		else {
			mapfrag = MapsExhibitorListFragment.createInstance();
		}
		// On recreation the fragment manager restores the existing fragment, so the newly built
		// one is only added on a fresh start to avoid a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.root_container, mapfrag).commit();
		}
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.exhibitor_list);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        // After home finishes the activity, the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
