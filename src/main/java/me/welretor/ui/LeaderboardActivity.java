/*
 * Navigation-drawer screen whose content pane is a new LeaderBoardFragment, started through
 * createIntent.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class LeaderboardActivity extends BaseNavigationDrawerFragmentActivity {


    public static Intent createIntent(Context contextFrom) {

        return new Intent(contextFrom, LeaderboardActivity.class);
    }


    /*(non-Javadoc)
     * @see me.welretor.ui.BaseNavigationDrawerFragmentActivity#onCreatePane()
     */
    @Override
    protected Fragment onCreatePane() {
        return new LeaderBoardFragment();
    }
}
