/*
 * Hosts one profile-creation fragment in root_container and hands it the launching intent's extras
 * as fragment arguments, so the LinkedIn provisioning flag set by
 * createProfileActivityLinkedInIntent reaches it; every activity result is passed on to that
 * fragment.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class CreateProfileActivity extends BaseFragmentActivity {

    private Fragment    currentInstance;

    // List of available extras
    public static final String PROVISION_LINKEDIN_EXTRA = "ProvisionLinkedIn";

    /*
     * Static methods for creating intents to launch this activity.
     */
    public static Intent createProfileActivityIntent(Context context) {
        return new Intent(context, CreateProfileActivity.class);
    }

    public static Intent createProfileActivityLinkedInIntent(Context context) {
        Intent intent = new Intent(context, CreateProfileActivity.class);
        intent.putExtra(PROVISION_LINKEDIN_EXTRA, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start builds and adds the fragment; after recreation the fragment manager
        // has already restored it, so it is only looked up, which keeps a second copy from being
        // stacked in the container.
        if (savedInstanceState == null) {
            currentInstance = CreateProfileFragment.createInstance();
            currentInstance.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, currentInstance).commit();
        } else {
            currentInstance = getSupportFragmentManager().findFragmentById(R.id.root_container);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment handles OAuth and photo results itself, so each result is handed to it here
        // as well.
        currentInstance.onActivityResult(requestCode, resultCode, data);
    }

}
