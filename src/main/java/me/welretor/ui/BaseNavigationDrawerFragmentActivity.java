/*
 * Hosts one content fragment in R.id.root_container beside a navigation drawer, and opens micro
 * apps from that drawer. onCreate sets up the drawer toggle and the side navigation, then on first
 * creation only places the fragment of onCreatePane(). A chosen micro app goes through
 * onItemSelected, which either starts an activity with the app's args and title as extras or puts
 * the app's fragment into the container through showRootFragment, which first empties the back
 * stack. Each resume asks the notifications manager for the count, and onEventMainThread writes
 * the count into the profile header. Every field stays null when onCreate stops early, which is
 * why most methods check for null.
 */
package me.welretor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.db.tables.ItemTable;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.notifications.NotificationsFragmentActivity;
import me.welretor.notifications.NotificationsManager;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;
import me.welretor.views.microappnavigation.MicroappsNavigationListView;
import me.welretor.views.microappnavigation.ProfileHeaderView;
import me.welretor.views.microappnavigation.QuickActionView;

import org.apache.commons.lang3.StringUtils;

/**
 * A screen with the navigation drawer: the user's profile header (with the unread notification count), the quick
 * actions and the event's micro apps. The screen's content is the fragment of {@link #onCreatePane()} in
 * {@code R.id.root_container}; choosing a micro app either starts its activity or puts its fragment there
 * (see {@link MicroappNavigationClickHandler#getMicroAppConfig}).
 */
public class BaseNavigationDrawerFragmentActivity extends BaseFragmentActivity
        implements MicroappNavigationClickHandler.MicroAppSelectedCallback {

    private static final String TAG = "BaseNavigationDrawer";
    /**
     * Every replace of root_container in this class uses this tag.
     */
    private static final String ROOT_FRAGMENT_TAG = "root_fragment";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ProfileHeaderView mProfileHeaderView;
    private MicroappsNavigationListView mMicroappsListView;
    private QuickActionView mQuickActionView;
    /**
     * Created only when the drawer layout exists; getNotificationsManager() returns null
     * otherwise.
     */
    private NotificationsManager mNotificationsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            // no session: the base class is logging out and finishing
            return;
        }
        mNotificationsManager = new NotificationsManager(this);

        setupDrawer();
        setupSideNavigation();

        // A saved state means the fragment manager restores the root fragment itself; adding a new
        // one here would replace it with a fresh instance.
        if (savedInstanceState == null) {
            Fragment fragment = onCreatePane();
            if (fragment != null) {
                // Arguments the subclass already set are kept; only a fragment without arguments
                // gets them from the intent.
                if (fragment.getArguments() == null) {
                    fragment.setArguments(intentToFragmentArguments(getIntent()));
                }
                // A plain commit is allowed here because the activity's state has not been saved
                // yet during onCreate.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.root_container, fragment, ROOT_FRAGMENT_TAG).commit();
            }
        }
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.navigation_drawer_activity;
    }

    /**
     * @return the fragment shown when the screen opens (it gets the intent's extras as arguments when it has none),
     * or null when the subclass fills the screen itself
     */
    protected Fragment onCreatePane() {
        return null;
    }

    private void setupDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Passing the toolbar makes the toggle draw the drawer indicator on it and open or close
        // the drawer when it is tapped.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu so it can differ while the drawer is open; the same
                // call on close restores it.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        // The toggle needs the drawer's slide, open and close callbacks to animate its indicator.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void setupSideNavigation() {
        mProfileHeaderView = (ProfileHeaderView) findViewById(R.id.navigation_profile_header);
        mMicroappsListView = (MicroappsNavigationListView) findViewById(R.id.navigation_microapps_list);
        mQuickActionView = (QuickActionView) findViewById(R.id.navigation_quick_action);

        // Both header click listeners are set before the configuration check below, so the profile
        // and the notifications still open when the event has no configuration.
        mProfileHeaderView.setProfileContainerOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOwnProfile();
            }
        });
        mProfileHeaderView.setNotificationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNavDrawer();
                startActivity(NotificationsFragmentActivity.createIntent(BaseNavigationDrawerFragmentActivity.this,
                        mProfileHeaderView.getmNumberOfNotifications()));
            }
        });

        Admin eventConfig = CloudConfigFileManager.getEventConfig(this);
        if (eventConfig == null || eventConfig.getConfiguration() == null) {
            DDLog.e(TAG, "The event has no configuration: the navigation drawer stays empty");
            return;
        }
        // the quick actions first: they take the leads micro app out of the grid for non exhibitors, as the list does
        mQuickActionView.initializeQuickAction(this);
        // Only when initializeSideNavigation returns true does the quick action view receive the
        // list's scroll events.
        if (mMicroappsListView.initializeSideNavigation(this)) {
            mMicroappsListView.setOnScrollListener(mQuickActionView);
        }
    }

    private void openOwnProfile() {
        // Clears the list selection so that no micro app appears chosen while the user's own
        // profile is shown.
        mMicroappsListView.clearSelection();
        Fragment fragment = ProfileFragment.createProfileFragmentInstance(StateManager.getUserId(this));
        showRootFragment(fragment);
        closeNavDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle is null when onCreate returned early; syncState matches the indicator to the
        // drawer's state once the restored state is applied.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNotificationsManager != null) {
            // Asked on every resume; the header count itself only changes through
            // onEventMainThread.
            mNotificationsManager.getNotificationCount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press, opening or closing the drawer, before the
        // other menu items are handled.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search key is handed to the content fragment when it is a list that can search;
        // otherwise the default search runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        if (fragment instanceof AbstractListView) {
            ((AbstractListView) fragment).startSearch();
            return true;
        }
        return super.onSearchRequested();
    }

    /**
     * Shows the unread notification count in the profile header.
     */
    public void onEventMainThread(NotificationCountUpdateEvent event) {
        if (mProfileHeaderView != null) {
            mProfileHeaderView.setNotificationAmount(event.getCount());
        }
    }

    // ------------------------------------------------------------------ micro apps

    /**
     * A micro app was chosen in the drawer or the quick actions.
     */
    @Override
    public void onItemSelected(Map<String, Object> config, View view) {
        // The view is not used; "navigation" only names the source in the log.
        onItemSelected(config, "navigation");
    }

    /**
     * Opens a micro app: starts its activity, or shows its fragment in the content frame.
     *
     * @param config the micro app as {@link MicroappNavigationClickHandler#getMicroAppConfig} describes it
     * @param source where it was chosen (for the logs)
     */
    public void onItemSelected(Map<String, Object> config, String source) {
        closeNavDrawer();
        if (config == null) {
            return;
        }
        // Accepts a Boolean or the string "true": Boolean.TRUE becomes "true" and so true, while a
        // missing key becomes "null" and so false.
        boolean loginRequired = Boolean.parseBoolean(String.valueOf(config.get(MicroappsNavigationListView.LOGIN_REQUIRED)));
        // When checkAndHandleGuestMode returns true the micro app is not opened.
        if (loginRequired && Utils.checkAndHandleGuestMode(this)) {
            return;
        }
        // The casts throw ClassCastException when the config holds other types under these keys.
        Class<?> activityClass = (Class<?>) config.get(MicroappsNavigationListView.ACTIVITY_CLASS);
        String args = (String) config.get(MicroappsNavigationListView.ARGS);
        String title = (String) config.get(MicroappsNavigationListView.TITLE);
        String localizedTitle = title == null ? null : Utils.getLocalizeString(this, title);
        Fragment fragment = (Fragment) config.get(MicroappsNavigationListView.FRAGMENT);
        DDLog.d(TAG, "Opening micro app " + title + " from " + source);

        // An activity class wins over a fragment when the config has both; with neither, the call
        // only closes the drawer.
        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            if (args != null) {
                intent.putExtra(MicroappsNavigationListView.ARGS, args);
            }
            if (localizedTitle != null) {
                intent.putExtra(MicroappsNavigationListView.TITLE, localizedTitle);
            }
            startActivity(intent);
        } else if (fragment != null) {
            Bundle arguments = fragment.getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                fragment.setArguments(arguments);
            }
            // Keys already present in the fragment's arguments are not overwritten, so values the
            // fragment was built with take priority over the config's.
            if (args != null && !arguments.containsKey(MicroappsNavigationListView.ARGS)) {
                arguments.putString(MicroappsNavigationListView.ARGS, args);
            }
            if (localizedTitle != null && !arguments.containsKey(MicroappsNavigationListView.TITLE)) {
                arguments.putString(MicroappsNavigationListView.TITLE, localizedTitle);
            }
            showRootFragment(fragment);
            // The title is set here only for a fragment; a started activity gets it as an extra
            // instead.
            if (StringUtils.isNotBlank(localizedTitle)) {
                setFlockActionBarTitle(localizedTitle);
            }
        }
    }

    private void showRootFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops every back stack entry, so the new root does not sit on top of fragments stacked by
        // the previous one, and Back then leaves the screen.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // commitAllowingStateLoss lets a click that arrives after the state was saved still switch
        // the content, at the cost of that change not being restored later.
        fm.beginTransaction().replace(R.id.root_container, fragment, ROOT_FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Opens what the intent shows: an item Uri opens the item's screen, any other intent starts the activity that
     * handles it.
     */
    public void openActivityOrFragment(Intent intent) {
        Uri uri = intent.getData();
        // An item Uri is opened by id only when the intent names no component and the Uri has
        // exactly two path segments; for segments [x, 42], "42" is passed as the item id.
        if (intent.getComponent() == null && uri != null && !uri.getPathSegments().isEmpty()
                && ItemTable.isItemUri(uri) && uri.getPathSegments().size() == 2) {
            startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(uri.getLastPathSegment(), this));
        } else if (Utils.canIntentBeHandled(this, intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.action_cannot_be_handled, Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------ drawer

    public ActionBar getFlockActionBar() {
        return getSupportActionBar();
    }

    public NotificationsManager getNotificationsManager() {
        return mNotificationsManager;
    }

    /**
     * Locking closed blocks both the swipe and the indicator, so the drawer cannot be opened until
     * unlockNavDrawer is called.
     */
    public void lockNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * Undoes lockNavDrawer: the swipe opens the drawer again and the indicator is shown.
     */
    public void unlockNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    public void openNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}
