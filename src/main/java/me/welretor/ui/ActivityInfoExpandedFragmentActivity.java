/*
 * Shows one ActivityFeedGroup, passed serialized in the intent, by inflating the card layout the
 * caller names inside a ScrollView and filling its info view. Missing or unusable extras end the
 * screen with a toast, and the up button closes it.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.views.activityfeed.ActivityInfoView;

/**
 * One activity group with all its members shown (e.g. everyone who bookmarked a session), drawn with the
 * group's own card layout in its expanded form.
 */
public class ActivityInfoExpandedFragmentActivity extends BaseFragmentActivity {

    public static final String ARG_ACTIVITY_GROUP = "activityGroup";
    public static final String ARG_LAYOUT_ID = "layoutId";

    public static Intent createIntent(Context context, ActivityFeedGroup activityFeedGroup, int layoutId) {
        Intent intent = new Intent(context, ActivityInfoExpandedFragmentActivity.class);
        intent.putExtra(ARG_ACTIVITY_GROUP, activityFeedGroup);
        intent.putExtra(ARG_LAYOUT_ID, layoutId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when the base onCreate has already called finish.
        if (isFinishing()) {
            return;
        }
        ActivityFeedGroup group = (ActivityFeedGroup) getIntent().getSerializableExtra(ARG_ACTIVITY_GROUP);
        int layoutId = getIntent().getIntExtra(ARG_LAYOUT_ID, 0);
        // A layout id of 0 is getIntExtra's default, meaning the extra was missing. A group
        // without activities has nothing to show either.
        if (group == null || layoutId == 0 || group.getActivities() == null || group.getActivities().isEmpty()) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ScrollView scrollView = new ScrollView(this);
        // Inflated with the ScrollView as parent only for its layout params, then added
        // explicitly. The ScrollView lets long member lists scroll.
        View card = getLayoutInflater().inflate(layoutId, scrollView, false);
        scrollView.addView(card);
        ((ViewGroup) findViewById(R.id.root_container)).addView(scrollView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The layout must contain an ActivityInfoView with this id; any other layout breaks the
        // cast or the setInfo call.
        ActivityInfoView infoView = (ActivityInfoView) card.findViewById(R.id.activity_list_item_info);
        infoView.setInfo(group, true, "statusUpdate");

        // The action bar may be absent, so it is set up only when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.activity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whichever screen opened this one rather than to a fixed
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
