package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

public class LeadDetailsFragmentActivity extends BaseFragmentActivity {

    private static final String ARG_LEAD_ID = "leadId";
    private static final String ARG_TYPE_ID = "idType";

    /**
     * @param contextFrom the calling context
     * @param id          the lead id
     * @param type        the kind of id passed
     * @return intent to launch the lead details screen
     */
    public static Intent createIntent(Context contextFrom, String id, @LeadDetailsFragment.IdType int type) {
        // Extra keys must match those read back in onCreate; the type is stored as an int extra.
        Intent intent = new Intent(contextFrom, LeadDetailsFragmentActivity.class);
        intent.putExtra(ARG_LEAD_ID, id);
        intent.putExtra(ARG_TYPE_ID, type);
        return intent;
    }

    /**
     * called when the activity is created
     * extract arguments from the calling intent
     * create the lead details fragment and add it to the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        if (args == null || !args.containsKey(ARG_LEAD_ID) || !args.containsKey(ARG_TYPE_ID)) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
        }
        String leadId = getIntent().getStringExtra(ARG_LEAD_ID);
        // Falls back to -1 when the type extra is absent.
        int typeId = getIntent().getIntExtra(ARG_TYPE_ID, -1);

        // On recreation the fragment manager restores the earlier fragment, so adding it again
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = LeadDetailsFragment.newInstance(leadId, typeId);

            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // R.id.home is always provided with the action bar
            case android.R.id.home:
                // Up closes this screen, returning to whatever activity is below it in the back
                // stack.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
