/*
 * Map screen for the item id passed in the "ARGS" extra. It checks Google Play services and shows
 * the platform error dialog when they are not available. It shows VenueMapFragment when the
 * USE_OLD_MAP setting is enabled (default false) or Play services are missing, and MapsFragment
 * otherwise. The fragment is only added on first creation; the Up button finishes the activity.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ui.map.MapsFragment;
import me.welretor.util.CloudConfigFileManager;

public class MapsActivity extends BaseFragmentActivity {

    /**
     * Creates an intent to launch the MapsActivity
     *
     * @param context
     * @param itemId
     * @return
     */
    public static Intent createIntent(Context context, String itemId) {

        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra("ARGS", itemId);
        return intent;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle args = new Bundle();
        // VenueMapFragment receives the id through this bundle, while MapsFragment gets it through
        // createInstance.
        args.putString("ARGS", getIntent().getStringExtra("ARGS"));

        Fragment shown = null;
        boolean googlePlayAvailable = true;
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);


        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            googlePlayAvailable = false;
            // The status code doubles as the dialog's request code.
            GooglePlayServicesUtil.showErrorDialogFragment(googlePlayServicesAvailable, this, googlePlayServicesAvailable);
        }

        // fall back to the old venue map when configured or when Google Play services are unavailable
        if (CloudConfigFileManager.isSettingEnabled(this, CloudConfigSetting.USE_OLD_MAP, false) || !googlePlayAvailable) {
            shown = new VenueMapFragment();
            shown.setArguments(args);
        } else {
            shown = MapsFragment.createInstance(getIntent().getStringExtra("ARGS"));
        }

        // A fragment is built on every creation, but it is only added when there is no saved
        // state; after recreation the restored fragment stays.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, shown).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // R.id.home is always provided with the action bar
            case android.R.id.home:
                // Up simply finishes, returning to whatever screen launched the map.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
