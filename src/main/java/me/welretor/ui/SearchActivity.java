/*
 * Turns a search intent into a list of matching users. onCreatePane reads the query and the
 * app_data bundle. When the bundle's URI is a user search, it places a CUsersListFragment for that
 * query into root_container itself and returns null, and without app_data the activity finishes.
 * onNewIntent swaps in the new intent and runs the same steps again.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.CUsersListFragment;

public class SearchActivity extends BaseNavigationDrawerFragmentActivity {

  Fragment mFragment = null;
  Intent intent;
  Fragment fragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    intent = getIntent();
  }

  @Override
  protected Fragment onCreatePane() {
    String mQuery = getIntent().getStringExtra("query");
    Bundle bundle = getIntent().getBundleExtra("app_data");
      if (bundle != null) {
        Uri appUri = Uri.parse(bundle.getString("URI"));
        // When app_data is present but its URI is not a user search, nothing is placed.
        if (UserTable.isUserSearch(appUri)) {
          mFragment = new CUsersListFragment();
          Intent intent = new Intent(Intent.ACTION_VIEW, UserTable.buildSearchUri(mQuery));
          Bundle args = BaseNavigationDrawerFragmentActivity.intentToFragmentArguments(intent);
          // For the query "tea" the title is the searched_for string followed by " 'tea'".
          args.putString("TITLE", WelreTorApplication.getInstance().getString(R.string.searched_for) + " '" + mQuery + "'");
          mFragment.setArguments(args);
          getSupportFragmentManager().beginTransaction().replace(R.id.root_container, mFragment,"Search").commit();
        }
      } else {
        finish();
      }
    return null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    onCreatePane();
  }
}
