/*
 * Shows one list's items. The intent carries a ListConfig and a subject id. onCreate rejects a
 * missing config or a blank list id, then sets the action bar from the config's name and
 * description. On first creation it picks the fragment: with the isUpdate extra set, a
 * CHyveListFragment that also receives the subject id; otherwise a ListRouterFragment that gets
 * only the list id and name.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.ListConfig;
import me.welretor.ui.ListRouterFragment;
import me.welretor.ui.itemlists.CHyveListFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the items of one list (a topic of a subject or list group), with the list's name as title and its
 * description as subtitle. The list is routed by its type (agenda, speakers, exhibitors or plain items).
 * When started with the "isUpdate" extra the user picks one item, which is handed back as the "item" result.
 */
public class ItemsWithDescriptionFragmentActivity extends BaseFragmentActivity {

    public static final String ARG_LIST_CONFIG = "listConfig";
    public static final String ARG_SUBJECT_ID = "subjectId";
    public static final String ARG_IS_UPDATE = "isUpdate";

    /**
     * The isUpdate flag is not set here, so intents built by this method take the
     * ListRouterFragment path.
     */
    public static Intent createIntent(Context context, ListConfig listConfig, String subjectId) {
        Intent intent = new Intent(context, ItemsWithDescriptionFragmentActivity.class);
        intent.putExtra(ARG_LIST_CONFIG, listConfig);
        intent.putExtra(ARG_SUBJECT_ID, subjectId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        ListConfig listConfig = (ListConfig) getIntent().getSerializableExtra(ARG_LIST_CONFIG);
        // Both fragment choices need the list id, so without it the screen cannot be built and
        // closes with an error toast.
        if (listConfig == null || StringUtils.isBlank(listConfig.getId())) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(listConfig.getName());
            if (StringUtils.isNotBlank(listConfig.getDescription())) {
                // The description is HTML. fromHtml drops the markup and trim removes the trailing
                // line breaks it leaves, so "<p>Hall A</p>" becomes "Hall A".
                getSupportActionBar().setSubtitle(Html.fromHtml(listConfig.getDescription()).toString().trim());
            }
        }

        if (savedInstanceState == null) {
            Fragment fragment;
            if (getIntent().getBooleanExtra(ARG_IS_UPDATE, false)) {
                fragment = new CHyveListFragment();
                Bundle args = new Bundle();
                // These arguments use the literal keys ARGS and TITLE, alongside the subject id
                // key.
                args.putString("ARGS", listConfig.getId());
                args.putString("TITLE", listConfig.getName());
                args.putString(ARG_SUBJECT_ID, getIntent().getStringExtra(ARG_SUBJECT_ID));
                fragment.setArguments(args);
            } else {
                fragment = ListRouterFragment.createInstance(listConfig.getId(), listConfig.getName());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen and goes back to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
