/*
 * Leaderboard list of users sorted by score, highest first. Each row shows the name, title and
 * score, plus a shade bar whose width is proportional to the score relative to the top score.
 * createCursorLoader chooses the all-users or per-group leaderboard URI from the loader arguments.
 * onLoadFinished swaps in the cursor and derives pixels-per-point from the first (highest) row.
 * mMaxWidth is set in onActivityCreated and mPixelPerPoint in calculatePixelPerPoint; both are
 * then read by every row bind. The logged-in user's row is drawn in the theme primary color, and
 * tapping a row opens that user's profile.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;
import me.welretor.views.UserGroupsNavigationCursor;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for Leaderboard list view
 */
@SuppressWarnings("deprecation")
public class LeaderBoardFragment extends CUsersListFragment {

    /**
     * Used both for restartListLoader and as the identifier reported to the parent list fragment.
     */
    private static final int USER_POINTS_LIST_LOADER_ID = 205;
    /**
     * Group id that the loader treats like "no group": it maps to the full leaderboard URI.
     */
    private static final int ALL_GROUP_ID = 1;
    private Context mContext;
    /**
     * Pixel width a bar gets at the top score; stays 0 if the list is not a ListView, which makes
     * every bar 0 wide.
     */
    private float mMaxWidth = 0;
    /**
     * Only a first-bind flag: the first row bound sets pixels-per-point, and later binds skip that
     * step.
     */
    private int mRowId = 0;
    private int mLinkColor;
    /**
     * Bar pixels per score point; 0 until calculated, in which case every shade has width 0.
     */
    private float mPixelPerPoint = 0;
    private ListView mListView;

    private String mLoggedInUserId;

    /**
     * @return LeaderBoardFragment instance
     */
    public static LeaderBoardFragment createFragment() {
        return new LeaderBoardFragment();
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this.getActivity();
        // Compared with each row's user id in getViewImpl to highlight the current user.
        mLoggedInUserId = StateManager.getUserId(getActivity());
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Divider, fast-scroll, bar width and highlight color are only set up when the list is a
        // ListView.
        if (this.getAbsListView() instanceof ListView) {
            mListView = (ListView) this.getAbsListView();
            mListView.setCacheColorHint(0);
            mListView.setDivider(getResources().getDrawable(R.drawable.transparent_color));
            mListView.setFastScrollEnabled(false);

            //get the display metrics
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // Get the screen width in pixels
            int widthInPixels = displayMetrics.widthPixels;
            //  space_dp list_item_left_padding + user_name_text margins+user_icon_width +list_item_right_padding
            int spaceInDp = 30 + (30) + 30;
            //convert dp into pixel
            mMaxWidth = widthInPixels - (displayMetrics.density * spaceInDp);
            mLinkColor = UIUtils.getPrimaryColor(mContext);
        }
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        Cursor c = (Cursor) this.getAbstractAdapter().getItem(position);
        // Reads the user id from column index 1 of the cursor projection to build the profile
        // intent.
        String userId = c.getString(1);
        Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext);
        startActivity(intent);

    }


    @Override
    protected void getViewImpl(View v, Context c, Cursor cursor) {

        // Bind all the required values to the views.

        final User user = User.createUserFromCursor(cursor);

        CircularPersonView userIconImageView = (CircularPersonView) v.findViewById(R.id.user_icon);
        userIconImageView.setUserData(user, 1,
                getViewTrackerConstant());

        TextView userNameTextView = (TextView) v.findViewById(R.id.user_name_text);
        userNameTextView.setText(user.getFirstName() + " " + user.getLastName());

        TextView userTitleTextView = (TextView) v.findViewById(R.id.user_title_text);
        if (StringUtils.isNotBlank(user.getTitle())) {
            userTitleTextView.setVisibility(View.VISIBLE);
            userTitleTextView.setText(user.getTitle());
        } else {
            userTitleTextView.setVisibility(View.GONE);
        }


        TextView userPointTextView = (TextView) v.findViewById(R.id.user_point_text);

        //Get user points
        final int userPoint = user.getScore();

        // get shade
        ImageView pointShade = (ImageView) v.findViewById(R.id.point_shade);
        pointShade.setBackgroundColor(UIUtils.getMediumOpacityPrimaryColor(mContext));
        pointShade.setVisibility(View.VISIBLE);

        //Set user points value
        userPointTextView.setText("" + userPoint);
        // Example: if the first bound row has 200 points and mMaxWidth is 810, the ratio becomes
        // 4.05 px per point; onLoadFinished recomputes it from the top score on each load anyway.
        if (mRowId == 0) {
            //get max width and calculate pixel per points
            calculatePixelPerPoint(userPoint);
            mRowId++;
        }

        //set width of shade as per points
        setShadeWidth(pointShade, userPoint);

        if (user.getId().equals(mLoggedInUserId)) {
            userNameTextView.setTextColor(mLinkColor);
            userTitleTextView.setTextColor(mLinkColor);
        } else {
            userNameTextView.setTextColor(getResources().getColor(android.R.color.black));
            userTitleTextView.setTextColor(getResources().getColor(android.R.color.black));
        }

    }

    @Override
    protected View newViewImpl(Context c, Cursor cursor, ViewGroup parent) {
        return this.getActivity().getLayoutInflater().inflate(R.layout.leaderboard_list_item, parent, false);
    }

    @Override
    protected void restartListLoader(Bundle data) {
        // Restarting drops the old loader so a new group selection in the data bundle takes
        // effect.
        getLoaderManager().restartLoader(USER_POINTS_LIST_LOADER_ID, data, this);
    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        //Track Analytics for Leaderboard Screen view
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("leaderboard")
                .track();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLoaderIndentifier() {
        return USER_POINTS_LIST_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {
        ServerApi.getLeaderboard();
    }

    @Override
    protected CursorLoader createCursorLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == USER_POINTS_LIST_LOADER_ID) {
            Uri contentUri = Uri.EMPTY;
            // Missing/empty args or group id 1 load the full leaderboard. A non-empty bundle
            // without an "id" key gives getLong's default 0, so the group URI for "0" is used.
            if (args == null || args.isEmpty()) {
                contentUri = UserTable.LEADERBOARD_URI;
            } else {
                long groupid = args.getLong("id");
                if (groupid == ALL_GROUP_ID) {
                    contentUri = UserTable.LEADERBOARD_URI;
                } else {
                    contentUri = UserTable.buildLeaderboardForUserGroupUri("" + groupid);
                }
            }
            // sort users by score from highest to lowest value
            loader = new CursorLoader(this.getActivity(), contentUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "score DESC");
        } else {
            loader = super.createCursorLoader(id, args);

        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Example: top score 200 and mMaxWidth 810 give 4.05 px per point, so a user with 100
        // points gets a 405 px bar.
        super.onLoadFinished(loader, data);
        // load first max point user
        if (loader.getId() == USER_POINTS_LIST_LOADER_ID && data != null) {

            if (this.getAbstractAdapter() != null) {
                this.getAbstractAdapter().swapCursor(data);
                if (data.getCount() > 0) {
                    if (data.moveToFirst()) {
                        int max = data.getInt(data.getColumnIndex("score"));
                        //get max width and calculate pixel per points
                        calculatePixelPerPoint(max);
                    }
                }
            }
        }
    }

    @Override
    protected Cursor createNavigationCursor(Cursor cursor) {
        return new UserGroupsNavigationCursor(cursor, true, false);
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // do not inflate any menu options from parent class
    }

    private void calculatePixelPerPoint(int max) {
        // A top score of 0 leaves the previous ratio in place instead of dividing float by zero,
        // which would yield Infinity.
        if (max != 0) {
            mPixelPerPoint = mMaxWidth / max;
        }
    }

    private void setShadeWidth(ImageView shade, float value) {
        ViewGroup.LayoutParams params = shade.getLayoutParams();
        // The product is truncated to whole pixels.
        params.width = (int) (mPixelPerPoint * value);
        shade.setLayoutParams(params);
    }
}
