/*
 * Shows the photo feed. On first creation it adds a WebPhotoFragment whose arguments are built
 * from the launching intent, then sets the action bar's title and up button.
 */
package me.welretor.ui.phone;

import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.WebPhotoFragment;

/**
 * Host of the event's photo feed ({@link WebPhotoFragment}), opened by the photofeed route.
 */
public class PhotoFeedFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the activity is already finishing after the base setup.
        if (isFinishing()) {
            return;
        }
        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            WebPhotoFragment fragment = new WebPhotoFragment();
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
        // The action bar may be absent, so its setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.photos);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, going back to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
