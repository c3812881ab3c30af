/*
 * Opens the agenda of one list, whose id travels under the extra key "ARGS". An optional "TITLE"
 * extra, which createIntent never sets, is passed on to the fragment too.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.agenda.AgendaViewFragment;

/**
 * The agenda of one list (the agenda route), with the drawer.
 */
public class AgendaListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * The same key string that the activity feed fragment uses for its Uri.
     */
    private static final String ARG_LIST_ID = "ARGS";

    public static Intent createIntent(Context context, String listId) {
        Intent intent = new Intent(context, AgendaListFragmentActivity.class);
        intent.putExtra(ARG_LIST_ID, listId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return AgendaViewFragment.createInstance(getIntent().getStringExtra(ARG_LIST_ID), getIntent().getStringExtra("TITLE"));
    }
}
