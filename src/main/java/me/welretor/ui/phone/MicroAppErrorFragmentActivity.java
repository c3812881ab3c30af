/*
 * Opens an error screen for a route the app cannot show. createIntent packs the route into an
 * intent, and onCreate hands that route and an optional title extra to MicroAppErrorFragment in
 * the root container.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.MicroAppErrorFragment;

/**
 * Hosts {@link MicroAppErrorFragment} for a link to something this version of the app can't show.
 */
public class MicroAppErrorFragmentActivity extends BaseFragmentActivity {

    /**
     * Reuses the fragment's own argument key, so the route extra and the fragment argument share
     * one name.
     */
    private static final String ARG_ROUTE = MicroAppErrorFragment.ARGS;

    public static Intent createIntent(Context context, String route) {
        Intent intent = new Intent(context, MicroAppErrorFragmentActivity.class);
        intent.putExtra(ARG_ROUTE, route);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the activity is already finishing after the base setup.
        if (isFinishing()) {
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            MicroAppErrorFragment fragment = MicroAppErrorFragment.createInstance(getIntent().getStringExtra(ARG_ROUTE),
                    getIntent().getStringExtra(MicroAppErrorFragment.TITLE));
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, which returns to whatever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
