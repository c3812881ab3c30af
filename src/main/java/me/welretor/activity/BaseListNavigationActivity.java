package me.welretor.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Map;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.views.MainNavigationAdapter;

/**
 * Shows an action bar list navigation (spinner) backed by a MainNavigationAdapter
 * built from the entries supplied by subclasses.
 */
public abstract class BaseListNavigationActivity extends BaseNavigationDrawerFragmentActivity implements android.support.v7.app.ActionBar.OnNavigationListener {

    private static final String TITLE = "TITLE";

    ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar to show a dropdown list.
        mActionBar = getFlockActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Set up the dropdown list navigation in the action bar.

        ArrayList<Map<String, Object>> listData = createNavigationList();

        ActionBar actionBar = getSupportActionBar();
        Context actionBarThemedContext = actionBar.getThemedContext();
        // Each map from createNavigationList must hold its label under the key "TITLE", which is
        // bound to text1. The themed context makes the spinner match the action bar's theme.
        MainNavigationAdapter navigationAdapter = new MainNavigationAdapter(actionBarThemedContext, listData, R.layout.custom_simple_spinner_item, new String[]{TITLE}, new int[]{android.R.id.text1});
        navigationAdapter.setDropDownViewResource(R.layout.main_navigation_list_item);

        mActionBar.setListNavigationCallbacks(navigationAdapter, this);
    }

    /**
     * Each entry's label must be stored under the key "TITLE" for the adapter to show it.
     */
    public abstract ArrayList<Map<String, Object>> createNavigationList();

}
