/*
 * Drawer screen whose only pane is a new BookmarksListFragment; createIntent builds the intent
 * that opens it.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.bookmarks.BookmarksListFragment;

/**
 * The user's bookmarks (the favorites route), with the drawer.
 */
public class BookmarksFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * Only the target class is set, with no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BookmarksFragmentActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return new BookmarksListFragment();
    }
}
