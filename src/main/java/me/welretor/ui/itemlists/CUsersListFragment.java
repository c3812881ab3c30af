package me.welretor.ui.itemlists;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.UserGroupsNavigationCursor;

/**
 * The attendees (USERS micro app, route users): all of them, filtered by a user group chosen in the toolbar's
 * list, or - when the arguments carry a content address - the users of a search or of a list of ids.
 */
@SuppressWarnings("deprecation")
public class CUsersListFragment extends BaseUserListFragment {

    /**
     * Group id of "All" in the group filter; 0 is "Your matches".
     */
    public static final long ALL_GROUP_ID = 1;
    public static final long YOUR_MATCHES_GROUP_ID = 0;
    public static final String ARG_GROUP_ID = "id";

    private static final int USERS_LIST_LOADER_ID = 204;

    private Uri mUri;
    private String mTitle;
    private long mSelectedGroupId = ALL_GROUP_ID;
    private Cursor mNavigationCursor;

    public static CUsersListFragment createFragment() {
        return new CUsersListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!TextUtils.isEmpty(mTitle)) {
            setFlockActionBarTitle(mTitle);
        }
        if (mUri == null) {
            setupGroupNavigation();
        }
    }

    @Override
    public void onDestroyView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        if (mNavigationCursor != null) {
            mNavigationCursor.close();
            mNavigationCursor = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void getIntentArgs() {
        if (getArguments() != null) {
            Uri uri = getIntent().getData();
            mUri = uri != null && UserTable.isUserUri(uri) ? uri : null;
            mTitle = getArguments().getString("TITLE");
        }
    }

    @Override
    protected boolean isSearch() {
        return mUri != null && UserTable.isUserSearch(mUri);
    }

    @Override
    protected void goSearch() {
        Bundle appData = new Bundle();
        appData.putString("URI", UserTable.CONTENT_URI.buildUpon().appendPath("search").build().toString());
        getActivity().startSearch(null, false, appData, false);
    }

    @Override
    protected int getLoaderIndentifier() {
        return USERS_LIST_LOADER_ID;
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        Uri uri;
        if (mUri != null) {
            uri = mUri;
        } else {
            long groupId = args != null && args.containsKey(ARG_GROUP_ID) ? args.getLong(ARG_GROUP_ID) : mSelectedGroupId;
            uri = groupId == ALL_GROUP_ID ? UserTable.CONTENT_URI : UserTable.buildGetUserInGroup(String.valueOf(groupId));
        }
        return new CursorLoader(getActivity(), uri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
                UserTable.DEFAULT_SORT_ALPHA);
    }

    @Override
    protected void triggerDataSync() {
        if (isSearch()) {
            ServerApi.searchUsersByName(mUri.getLastPathSegment(), getReceiver());
        } else if (mUri == null) {
            syncGroup(mSelectedGroupId);
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return isSearch() ? "searchUsers" : "users";
    }

    /**
     * Reloads the list with the given arguments (the chosen group as {@link #ARG_GROUP_ID}).
     */
    protected void restartListLoader(Bundle data) {
        getLoaderManager().restartLoader(USERS_LIST_LOADER_ID, data, this);
    }

    /**
     * @param cursor the event's user groups ({@link UtilCursor.IGroupsQuery})
     * @return the rows of the toolbar's group filter
     */
    protected Cursor createNavigationCursor(Cursor cursor) {
        boolean matching = CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_PEOPLE_MATCHING);
        return new UserGroupsNavigationCursor(cursor, true, matching);
    }

    private void syncGroup(long groupId) {
        if (groupId == ALL_GROUP_ID) {
            ServerApi.getUsersInApplication();
        } else if (groupId == YOUR_MATCHES_GROUP_ID) {
            ServerApi.getUserMatches();
        } else {
            ServerApi.getUsersInUserGroup(String.valueOf(groupId));
        }
    }

    private ActionBar getSupportActionBar() {
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void setupGroupNavigation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        Cursor groups = getActivity().getContentResolver().query(GroupTable.buildGroupsNotHardcodedUri(),
                UtilCursor.IGroupsQuery.PROJECTION, null, null, GroupTable.DEFAULT_SORT);
        if (groups == null) {
            return;
        }
        mNavigationCursor = createNavigationCursor(groups);
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, mNavigationCursor,
                new String[]{"group_name"}, new int[]{android.R.id.text1}, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                long groupId = getGroupId(itemPosition, itemId);
                if (groupId != mSelectedGroupId) {
                    mSelectedGroupId = groupId;
                    Bundle args = new Bundle();
                    args.putLong(ARG_GROUP_ID, groupId);
                    restartListLoader(args);
                    syncGroup(groupId);
                }
                return true;
            }
        });
    }

    /**
     * @return the group id of a row of the group filter (its group_id column, else its row id)
     */
    private long getGroupId(int position, long rowId) {
        if (mNavigationCursor != null && mNavigationCursor.moveToPosition(position)) {
            int column = mNavigationCursor.getColumnIndex("group_id");
            if (column >= 0 && !mNavigationCursor.isNull(column)) {
                return mNavigationCursor.getLong(column);
            }
        }
        return rowId;
    }
}
