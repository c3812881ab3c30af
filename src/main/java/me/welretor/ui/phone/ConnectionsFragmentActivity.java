/*
 * Opens a user's connections. The intent carries the user id and the tab to show first, and
 * onCreatePane passes both to ConnectionsTabFragment.createInstance.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ConnectionsTabFragment;

/**
 * A user's followers and following ({@link ConnectionsTabFragment}), opened on one of the two tabs.
 */
public class ConnectionsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARG_USER_ID = "userId";
    public static final String ARG_TAB = "tab";

    /**
     * Opens on the followers tab.
     */
    public static Intent createConnectionsActivityIntent(String userId, Context context) {
        return createConnectionsActivityIntent(userId, context, ConnectionsTabFragment.FOLLOWERS_TAB);
    }

    /**
     * @param tab {@link ConnectionsTabFragment#FOLLOWERS_TAB} or {@link ConnectionsTabFragment#FOLLOWING_TAB}
     */
    public static Intent createConnectionsActivityIntent(String userId, Context context,
                                                         @ConnectionsTabFragment.IdConnectionsTabs int tab) {
        Intent intent = new Intent(context, ConnectionsFragmentActivity.class);
        intent.putExtra(ARG_USER_ID, userId);
        // Stored as an int extra, so the reader must use getIntExtra with the same key.
        intent.putExtra(ARG_TAB, tab);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        // If the tab extra is missing, the followers tab is used, the same as the one-argument
        // factory. A missing user id arrives as null.
        return ConnectionsTabFragment.createInstance(getIntent().getStringExtra(ARG_USER_ID),
                getIntent().getIntExtra(ARG_TAB, ConnectionsTabFragment.FOLLOWERS_TAB));
    }
}
