/*
 * Hosts SendMessageFragment for the exhibitor id passed in the intent built by createIntent. When
 * the extra is missing it shows an error toast and finishes. The fragment is added only on a first
 * creation, and the home button closes the screen.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class SendMessageFragmentActivity extends BaseFragmentActivity {
    private static final String ARG_ITEM_ID = "itemId";

    /**
     * Callers should use this builder so the id is stored under the key onCreate looks for.
     */
    public static Intent createIntent(Context context , String itemId) {
        Intent intent = new Intent(context, SendMessageFragmentActivity.class);
        intent.putExtra(ARG_ITEM_ID, itemId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Checks both for missing extras and for a missing item-id key before the id is read.
        if (bundle == null || !bundle.containsKey(ARG_ITEM_ID)) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
        }
        String itemId = getIntent().getStringExtra(ARG_ITEM_ID);
        Fragment fragment = SendMessageFragment.newInstance(itemId);
        // On a recreate, the fragment manager restores the earlier fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
