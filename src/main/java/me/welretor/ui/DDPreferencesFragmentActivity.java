/*
 * Hosts the preferences fragment in the root container under a fixed tag and adds a logout menu
 * entry. The logout entry sets a flag and asks the fragment to log out; finish later checks that
 * flag and the login state, and only when both show a logout from here does it send the broadcast
 * and start onboarding before closing. The up button just finishes.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.image.Utils;

/**
 * The settings screen ({@link DDPreferencesFragment}), with a "log out" menu entry. When the user has logged out
 * the app goes back to the sign-in.
 */
public class DDPreferencesFragmentActivity extends BaseFragmentActivity {

    private static final String PREFERENCES_FRAGMENT_TAG = "preferences";

    private boolean mLogoutRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate has already started finishing, the screen is not built.
        if (isFinishing()) {
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setFlockActionBarTitle(R.string.settings);
        // Added only when the tag is not found; after recreation the fragment manager has already
        // restored the tagged fragment, so this keeps a second copy from being added.
        if (getFragmentManager().findFragmentByTag(PREFERENCES_FRAGMENT_TAG) == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.root_container, new DDPreferencesFragment(), PREFERENCES_FRAGMENT_TAG).commit();
        }
    }

    private DDPreferencesFragment getPreferencesFragment() {
        // Uses the framework fragment manager, the same one the fragment was added to in onCreate.
        return (DDPreferencesFragment) getFragmentManager().findFragmentByTag(PREFERENCES_FRAGMENT_TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logout_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_logout) {
            DDPreferencesFragment fragment = getPreferencesFragment();
            if (fragment != null) {
                // The flag is set before performLogout, so a finish that comes during or after the
                // logout sees it.
                mLogoutRequested = true;
                fragment.performLogout();
            }
            // The menu entry counts as handled even when no fragment was found to log out.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The flag alone is not enough: if the logout did not complete and the user is still
        // logged in, the screen closes normally.
        if (mLogoutRequested && !StateManager.isLoggedIn(this)) {
            // logged out from here: close the screens of the session and go back to the sign-in
            Utils.sendSuicideBroadcast(this);
            // Started before super.finish, while this activity can still start it.
            startActivity(OnboardingFlowActivity.createIntent(this));
        }
        super.finish();
    }
}
