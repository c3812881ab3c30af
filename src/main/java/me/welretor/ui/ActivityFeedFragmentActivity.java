/*
 * Hosts an ActivityFeedFragment as the drawer screen's pane, with the launching intent turned into
 * the fragment's arguments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The main screen: the navigation drawer around the event's activity feed.
 */
public class ActivityFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityFeedFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        ActivityFeedFragment fragment = new ActivityFeedFragment();
        // Without an ARGS value, the fragment falls back to the event's feed, as with
        // createIntent.
        fragment.setArguments(intentToFragmentArguments(getIntent()));
        return fragment;
    }
}
