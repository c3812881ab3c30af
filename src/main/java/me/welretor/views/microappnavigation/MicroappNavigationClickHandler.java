/*
 * Turns a configured navigation grid entry into a config map that says what to open, and acts as
 * the click listener that builds that map and hands it on. The static getMicroAppConfig switches
 * on the entry's micro-app type. It picks either a fragment or an activity class, plus an argument
 * string and a login flag, and stores them under the key constants from
 * MicroappsNavigationListView. A click can come from a list row or from a single view bound to a
 * fixed position. It looks the entry up in the grid list loaded at construction, runs the shared
 * pre-navigation steps, passes the map to the callback and records the position as the selected
 * menu item.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.MicroAppsProperty;
import me.welretor.ui.AboutFragment;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BadgesFragment;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.DDPreferencesFragmentActivity;
import me.welretor.ui.LeadScannerActivity;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.ListRouterFragment;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.MicroAppErrorFragment;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.SurveyListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.VenueMapFragment;
import me.welretor.ui.ViewPagerCallbacks;
import me.welretor.ui.WebPhotoFragment;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.attendeebadge.AttendeeBadgeFragment;
import me.welretor.ui.bookmarks.BookmarksListFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.FileLinksListFragment;
import me.welretor.ui.itemlists.SubjectListFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.poll.PollListFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class MicroappNavigationClickHandler implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Static, so every handler shares it: each constructor overwrites it, and the static
     * getMicroAppConfig reads whatever the most recent construction stored, which is false until
     * any handler has been built.
     */
    private static boolean isPeopleMactingEnabled = false;
    /**
     * Holds the map built by the most recent successful click and is replaced on every click.
     */
    Map<String, Object> config;

    /**
     * Receives the map built for a click together with the clicked view; it is called after the
     * pre-navigation steps and before the selected position is saved.
     */
    public interface MicroAppSelectedCallback {
        void onItemSelected(Map<String, Object> config, View view);
    }

    MicroAppSelectedCallback callback;

    /**
     * Fixed position for use as a plain View.OnClickListener; -1 means none, and then plain clicks
     * are ignored.
     */
    int mPosition = -1;
    /**
     * Grid entries from the event config, indexed by click position; it stays empty when no event
     * config exists, so every click then fails the lookup and shows the error toast.
     */
    List<Grid> mGridList = new ArrayList<Grid>();
    private Context mContext;

    @Override
    public void onClick(View v) {
        // Reuses the item-click path with no adapter view and id 0, so a button bound to position
        // 2 behaves like tapping row 2.
        if (mPosition != -1) {
            onItemClick(null, v, mPosition, 0);
        }
    }

    /**
     * Handler for list rows: position -1 leaves onClick inert, so only onItemClick does anything.
     */
    public MicroappNavigationClickHandler(Context context, MicroAppSelectedCallback callback) {
        this(context, -1, callback);
    }

    public MicroappNavigationClickHandler(Context context, int position, MicroAppSelectedCallback callback) {
        isPeopleMactingEnabled = CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.ENABLE_PEOPLE_MATCHING);
        mPosition = position;
        this.callback = callback;
        this.mContext = context;
        // The grid list is fetched once, here at construction, not on each click.
        Admin config = CloudConfigFileManager.getEventConfig(mContext);
        if (config != null) {
            mGridList = config.getConfiguration().getGrid();
        }
    }

    /**
     * Builds the navigation map for one grid entry. Each case sets at most one of fragment and
     * activityClass, and the other goes into the map as null. Types that never assign
     * isAffectedByLogin (LEADS, SURVEY, QRCODESCANNER, POLL and the default) keep its initial
     * true. Any type not listed falls to the default and gets the error fragment.
     */
    public static Map<String, Object> getMicroAppConfig(Grid grid, Context context) {
        Map<String, Object> configHashMap = new LinkedHashMap<String, Object>();
        List<Map<String, Fragment>> fragmentListMap = null;

        String args = null;

        String icon = grid.getIcon();

        Class activityClass = null;
        Fragment fragment = null;
        boolean isListNavigation = false;
        String title = grid.getTitle();

        boolean isAffectedByLogin = true;

        // The property is dereferenced without a check, so every grid entry must carry one.
        MicroAppsProperty microAppsProperty = grid.getMicroAppsProperty();
        switch (microAppsProperty.getMicroApps()) {
            case AGENDA:
                isAffectedByLogin = true;
                args = microAppsProperty.getId();
                fragment = new AgendaViewFragment();
                break;
            case TOPIC:
                isAffectedByLogin = true;
                args = microAppsProperty.getId();

                // The title match ignores case, so a TOPIC titled "Schedule" or "AGENDA" opens the
                // agenda view instead of the list router.
                if (StringUtils.equalsIgnoreCase(title, "agenda") || StringUtils.equalsIgnoreCase(title, "schedule")) {
                    fragment = new AgendaViewFragment();
                } else {
                    fragment = ListRouterFragment.createInstance(args, title);
                }
                break;
            case LEADS:
                activityClass = LeadScannerActivity.class;
                break;
            case FAVORITES:
                isAffectedByLogin = true;
                fragment = new BookmarksListFragment();
                break;
            case PROFILE:
                isAffectedByLogin = true;
                fragment = new ProfileFragment();
                // The argument is a user query string built from the current user id.
                args = UserTable.buildGetByUserId(StateManager.getUserId(context).toString()).toString();
                break;
            case LEADERBOARD:
                fragment = new LeaderBoardFragment();
                isAffectedByLogin = true;
                break;
            case TOPICINFO:
                args = microAppsProperty.getId();
                fragment = new FileLinksListFragment();
                isAffectedByLogin = true;
                break;
            case ABOUT:
                fragment = new AboutFragment();
                isAffectedByLogin = false;
                break;
            case WEB:
                // If the URL points to the EventBadge page, we redirect to the native badge screen
                if (StringUtils.isNotBlank(grid.getUrl().getAndroid()) && grid.getUrl().getAndroid().toLowerCase().contains("templates/eventbadge.aspx")) {
                    // The check runs on the lowercased URL, so a mixed-case badge URL also routes
                    // here, while the URL as configured is what gets passed on.
                    fragment = AttendeeBadgeFragment.createInstance(grid.getUrl().getAndroid());
                } else {
                    fragment = WebSiteFragment.createFragment(grid.getUrl().getAndroid());
                }
                isAffectedByLogin = false;
                break;
            case SETTINGS:
                activityClass = DDPreferencesFragmentActivity.class;
                isAffectedByLogin = true;
                break;
            case USERS:
                // The matching screen comes first only when the setting is on and no group has
                // been chosen yet; it is given the user list as the screen to continue to
                // afterwards.
                if (isPeopleMactingEnabled && !StateManager.hasUserSelectedGroup(context)) {
                    fragment = PeopleMatchingFragment.createFragment(false);
                    ((PeopleMatchingFragment) fragment).setContinueToFragment(CUsersListFragment.createFragment());
                } else {
                    fragment = CUsersListFragment.createFragment();
                }
                isAffectedByLogin = true;
                break;
            case ACTIVITYFEED:
            case UNIVERSALFEED:
                // Both feed types share the same feed fragment and content URI argument.
                args = ActivityGroupTable.CONTENT_URI.toString();
                fragment = new ActivityFeedFragment();
                isAffectedByLogin = true;
                break;
            case ITEM:
                activityClass = ItemDetailsFragmentActivity.class;
                args = microAppsProperty.getId();
                isAffectedByLogin = true;
                break;
            case UPDATE:
                activityClass = UpdateFragmentActivity.class;
                isAffectedByLogin = true;
                break;
            case FRIENDS:
                fragment = ConnectionsTabFragment.createInstance("" + StateManager.getUserId(context), 0);
                isAffectedByLogin = true;
                break;
            case BADGES:
                fragment = BadgesFragment.createFragment(StateManager.getUserId(context), false);
                isListNavigation = false;
                isAffectedByLogin = true;
                break;
            case AGENDAGROUP:
            case SUBJECTS:
                fragment = new SubjectListFragment();
                args = microAppsProperty.getId();
                isAffectedByLogin = true;
                break;
            case SURVEY:
                fragment = new SurveyListFragment();
                break;
            case MAP:
                // The old-map setting defaults to false, so without it the map opens as an
                // activity.
                if (CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.USE_OLD_MAP, false)) {
                    fragment = new VenueMapFragment();
                } else {
                    activityClass = MapsActivity.class;
                }
                isAffectedByLogin = true;
                break;
            case PHOTOFEED:
                fragment = new WebPhotoFragment();
                isAffectedByLogin = false;
                break;
            case QRCODESCANNER:
                activityClass = QRCodeActivity.class;
                break;
            case POLL:
                fragment = new PollListFragment();
                break;
            default:
                fragment = new MicroAppErrorFragment();
                break;
        }

        configHashMap.put(MicroappsNavigationListView.ACTIVITY_CLASS, activityClass);
        configHashMap.put(MicroappsNavigationListView.ARGS, args);
        // Stored as the string "true" or "false", not a Boolean, so readers of this key get a
        // String.
        configHashMap.put(MicroappsNavigationListView.LOGIN_REQUIRED, String.valueOf(isAffectedByLogin));
        configHashMap.put(MicroappsNavigationListView.TITLE, title);
        configHashMap.put(MicroappsNavigationListView.FRAGMENT, fragment);
        configHashMap.put(MicroappsNavigationListView.IS_LIST_NAVIGATION, isListNavigation);
        configHashMap.put(MicroappsNavigationListView.ERROR_ICON, icon);
        configHashMap.put(MicroappsNavigationListView.GRID, grid);

        if (isListNavigation) {
            configHashMap.put(MicroappsNavigationListView.FRAGMENT_CONFIG, fragmentListMap);
        }
        return configHashMap;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are ignored without feedback.
        if (position >= 0)
            try {
                // An out-of-range position throws from this lookup; the catch then logs and shows
                // a generic toast, and neither the callback nor the saved selection is touched.
                config = getMicroAppConfig(mGridList.get(position), mContext);
                // Pre-navigation steps run before the callback, so the host screen is reset before
                // it handles the new selection.
                handleMicroAppClick(config);
                if (callback != null) {
                    callback.onItemSelected(config, view);
                }
                // Saved only after the callback returns; the list view reads this value to decide
                // which row is bold.
                StateManager.setMenuSelectedItem(mContext, position);
            } catch (IndexOutOfBoundsException ioobe) {
                DDLog.e(DDLog.DEFAULT_TAG, ioobe.getMessage(), ioobe);
                Toast.makeText(mContext, mContext.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            }

    }

    /**
     * Sends the broadcast from the image Utils, then hides the view pager or clears the lead UI
     * when the context implements or is those types; for any other context only the broadcast
     * happens.
     */
    private void handleMicroAppClick(Map<String, Object> config) {
        Utils.sendSuicideBroadcast(mContext);
        if (mContext instanceof ViewPagerCallbacks) {
            ViewPagerCallbacks activity = (ViewPagerCallbacks) mContext;
            activity.hideViewPager();
        }
        if (mContext instanceof LeadListFragmentActivity) {
            LeadListFragmentActivity leadListFragmentActivity = (LeadListFragmentActivity) mContext;
            leadListFragmentActivity.clearLeadActivityUI();
        }
    }
}
