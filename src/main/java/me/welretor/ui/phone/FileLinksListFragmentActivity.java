/*
 * Hosts a list of files. The intent carries a list id. On first creation, onCreate builds a
 * FileLinksListFragment from that id, titled with the localized files string, and puts it in the
 * root container.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.itemlists.FileLinksListFragment;

/**
 * Host of a {@link FileLinksListFragment}: the files of one list (the topicinfo route).
 */
public class FileLinksListFragmentActivity extends BaseFragmentActivity {

    /**
     * The key is the literal ARGS. createIntent writes it and onCreate reads it.
     */
    private static final String ARG_LIST_ID = "ARGS";

    public static Intent createIntent(Context context, String listId) {
        Intent intent = new Intent(context, FileLinksListFragmentActivity.class);
        intent.putExtra(ARG_LIST_ID, listId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        // Skipped after recreation, when the fragment manager has already restored the existing
        // fragment.
        if (savedInstanceState == null) {
            FileLinksListFragment fragment = FileLinksListFragment.createInstance(getIntent().getStringExtra(ARG_LIST_ID),
                    getString(R.string.files));
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
