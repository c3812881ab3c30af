/*
 * Shows either the users who follow a user or the users that user follows, picked by the
 * connection type in the arguments, and starts a server fetch for that list as soon as the
 * activity is created. The same type picks the loader Uri, the server call and the tracking name:
 * FOLLOWING selects the following set in all three, and any other value behaves as followers.
 */
package me.welretor.ui.itemlists;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseUserListFragment;

/**
 * One tab of a user's connections: the users following the user ({@link #FOLLOWERS}) or the users the user follows
 * ({@link #FOLLOWING}), read from the local database and refreshed from the server.
 */
public class ConnectionsListFragmnet extends BaseUserListFragment {

    public static final int FOLLOWERS = 0;
    public static final int FOLLOWING = 1;

    private static final String ARG_USER_ID = "userId";
    private static final String ARG_CONNECTION_TYPE = "connectionType";
    private static final int CONNECTIONS_LOADER_ID = 206;

    private String mUserId;
    private int mConnectionType;

    public static ConnectionsListFragmnet createInstance(String userId, int connectionType) {
        ConnectionsListFragmnet fragment = new ConnectionsListFragmnet();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putInt(ARG_CONNECTION_TYPE, connectionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the connections are not part of the data dumps: the tab asks the server for them when it opens
        triggerDataSync();
    }

    @Override
    protected void getIntentArgs() {
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_USER_ID);
            // A missing type defaults to FOLLOWERS.
            mConnectionType = getArguments().getInt(ARG_CONNECTION_TYPE, FOLLOWERS);
        }
    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    protected void goSearch() {
        // Uses the activity's default search; this list has no search of its own.
        getActivity().onSearchRequested();
    }

    @Override
    protected int getLoaderIndentifier() {
        return CONNECTIONS_LOADER_ID;
    }

    Uri getConnectionsUri() {
        return mConnectionType == FOLLOWING ? UserTable.buildUserFollowingUri(mUserId)
                : UserTable.buildUserFollowedByUri(mUserId);
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        // Reads the arguments again if the user id is still unset when the loader is created; the
        // id stays null when there are no arguments.
        if (mUserId == null) {
            getIntentArgs();
        }
        return new CursorLoader(getActivity(), getConnectionsUri(), UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
                UserTable.DEFAULT_SORT_ALPHA);
    }

    @Override
    protected void triggerDataSync() {
        if (mUserId == null) {
            getIntentArgs();
        }
        // Both calls pass the list's receiver, so the results are reported back to this list.
        if (mConnectionType == FOLLOWING) {
            ServerApi.getUserFollowing(mUserId, getReceiver());
        } else {
            ServerApi.getUserFollowedBy(mUserId, getReceiver());
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return mConnectionType == FOLLOWING ? "following" : "followers";
    }
}
