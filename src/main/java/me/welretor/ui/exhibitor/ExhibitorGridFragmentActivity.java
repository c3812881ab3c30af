/*
 * Reads a filter name and id from its launching intent. On first creation it puts an
 * ExhibitorGridFragment for them in R.id.root_container. It shows the filter name as the
 * action-bar title, with an up arrow that closes the activity.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Host of an {@link ExhibitorGridFragment} showing the exhibitors of one filter (category).
 */
public class ExhibitorGridFragmentActivity extends BaseFragmentActivity {

    /**
     * Both values are stored under ExhibitorGridFragment's keys, the same ones onCreate reads
     * back.
     */
    public static Intent createExhibitorGridFragmentIntent(String filterName, String filterId, Context context) {
        Intent intent = new Intent(context, ExhibitorGridFragmentActivity.class);
        intent.putExtra(ExhibitorGridFragment.FILTER_NAME, filterName);
        intent.putExtra(ExhibitorGridFragment.FILTER_ID, filterId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing after the base onCreate, no fragment or action
        // bar is set up.
        if (isFinishing()) {
            return;
        }
        String filterName = getIntent().getStringExtra(ExhibitorGridFragment.FILTER_NAME);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and a new transaction would replace it with a fresh one.
        if (savedInstanceState == null) {
            ExhibitorGridFragment fragment = ExhibitorGridFragment.createFragment(filterName,
                    getIntent().getStringExtra(ExhibitorGridFragment.FILTER_ID));
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(filterName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
