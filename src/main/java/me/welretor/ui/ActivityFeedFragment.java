/*
 * Two CursorLoaders feed one ActivityCursorAdapter: the groups cursor supplies the list rows, and
 * the activities cursor is handed over as item data for the cards. Server fetches are started by
 * triggerFeedSync and report their start and end through a CResultReceiver, which sets mIsSyncing
 * and switches between the loading spinner and the empty text. Scrolling near the end asks for
 * groups older than the oldest one shown. When a finished fetch leaves that oldest date unchanged,
 * paging stops for good. The three feed-kind getters read the same Uri and are always checked in
 * the order item, user, hashtag.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cache.cursoradaptors.ActivityCursorAdapter;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.ReceiverImpl;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity feed: one card per activity group, newest first, read from the cached activity groups and
 * activities. Which feed is fetched from the server depends on the "ARGS" Uri: an item Uri gives the item's feed,
 * a user Uri the user's feed, a hashtag Uri (see {@link #buildHashtagFeedUri}) the hashtag's feed, anything else
 * (or nothing) the event's feed. Scrolling to the end fetches the groups modified before the oldest one shown.
 */
public class ActivityFeedFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This argument key holds the feed Uri as a string. createInstance writes it, and onCreate
     * parses it. A missing or blank value falls back to the groups content Uri, which is the
     * event's feed.
     */
    public static final String ARGS = "ARGS";
    /**
     * This argument key holds the activity the feed was opened for. onCreate also accepts
     * "activity_id" when this key is absent. Here the id is only added to the view metric.
     */
    public static final String ACTIVITY_ID = "ACTIVITY_ID";
    public static final String HASHTAG_PATH = "hashtag";

    /**
     * These loader ids tell onLoadFinished and onLoaderReset which cursor arrived.
     */
    protected static final int ACTIVITY_GROUPS_LOADER_ID = 0;
    protected static final int ACTIVITIES_LOADER_ID = 1;
    /**
     * Paging starts once the last visible row is within this many rows of the end.
     */
    private static final int LOAD_MORE_THRESHOLD = 3;

    protected Context mContext;
    protected Uri mFeedUri;
    protected String mActivityId;

    private ActivityCursorAdapter mAdapter;
    private CResultReceiver mReceiver;
    private TextView mEmptyView;
    private View mLoadingView;
    /**
     * True while a server fetch runs. It is set by the receiver callback and at once by
     * loadOlderGroups, and it blocks further paging.
     */
    private boolean mIsSyncing = false;
    /**
     * Set when a finished fetch of older groups leaves the oldest shown date unchanged. Nothing
     * resets it here, so after that scrolling requests nothing more.
     */
    private boolean mNoMoreOlderGroups = false;
    /**
     * The date last sent to the server for paging, copied from mOldestShown at that moment.
     */
    private Date mOldestRequested;
    /**
     * The updated time of the last row of the groups cursor. Because the cursor is sorted newest
     * first, this is the oldest group shown.
     */
    private Date mOldestShown;

    /**
     * The Uri that makes this fragment show the feed of a hashtag.
     */
    public static Uri buildHashtagFeedUri(String hashtag) {
        // getFeedHashtag recognises this Uri by "hashtag" being its second-to-last segment.
        return ActivityGroupTable.CONTENT_URI.buildUpon().appendPath(HASHTAG_PATH).appendPath(hashtag).build();
    }

    public static ActivityFeedFragment createInstance(Uri feedUri, String activityId) {
        ActivityFeedFragment fragment = new ActivityFeedFragment();
        Bundle args = new Bundle();
        // feedUri must not be null, since toString is called on it.
        args.putString(ARGS, feedUri.toString());
        args.putString(ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept before onCreate runs, because the adapter and the loaders are built with it.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String uri = args.getString(ARGS);
        mFeedUri = StringUtils.isBlank(uri) ? ActivityGroupTable.CONTENT_URI : Uri.parse(uri);
        mActivityId = args.containsKey(ACTIVITY_ID) ? args.getString(ACTIVITY_ID) : args.getString("activity_id");

        mAdapter = new ActivityCursorAdapter(mContext);
        mReceiver = new CResultReceiver(new Handler());
        // The receiver reports each fetch starting and ending. The flag is stored even when the
        // fragment is detached, but the views are only touched while it is added.
        mReceiver.setReceiver(new ReceiverImpl(getActivity()) {
            @Override
            public void updateCustomEmptyView(Fragment fragment, boolean isWorking) {
                mIsSyncing = isWorking;
                if (isAdded()) {
                    ActivityFeedFragment.this.updateCustomEmptyView(isWorking);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The overlay views must exist before any load finishes, because updateCustomEmptyView
        // does nothing while they are null.
        createCustomEmptyView();
        setListAdapter(mAdapter);
        getAbsListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 20 rows and rows 10 to 16 visible, 10 + 7 = 17 is at least 20 - 3
                // = 17, so older groups are requested. loadOlderGroups itself filters repeated
                // calls.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_MORE_THRESHOLD) {
                    loadOlderGroups();
                }
            }
        });
        // Restarting rather than initialising the loaders makes a recreated view query afresh.
        getLoaderManager().restartLoader(ACTIVITY_GROUPS_LOADER_ID, null, this);
        getLoaderManager().restartLoader(ACTIVITIES_LOADER_ID, null, this);
        // A null date asks for the newest groups.
        triggerFeedSync(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mReceiver.clearReceiver();
        }
        // Unregisters the adapter only if it registered itself on the EventBus; this fragment
        // never registers it.
        if (mAdapter != null && EventBus.getDefault().isRegistered(mAdapter)) {
            EventBus.getDefault().unregister(mAdapter);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ACTIVITIES_LOADER_ID) {
            return new CursorLoader(mContext, ActivityTable.CONTENT_URI, UtilCursor.IActivityQuery.PROJECTION, null, null,
                    ActivityTable.DEFAULT_SORT_CREATED);
        }
        // The groups query narrows to one grouping id, chosen in the order item, user, hashtag.
        // With none of them set, all cached groups are listed.
        String groupingId = getFeedItemId() != null ? getFeedItemId() : getFeedUserId() != null ? getFeedUserId() : getFeedHashtag();
        Uri groupsUri = groupingId != null ? ActivityGroupTable.buildByGroupingIdUri(groupingId) : ActivityGroupTable.CONTENT_URI;
        return new CursorLoader(mContext, groupsUri, UtilCursor.IActivityGroupsQuery.PROJECTION, null, null,
                "activity_group.updated DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == ACTIVITIES_LOADER_ID) {
            // The activities cursor is item data for the cards, not the row source. After it is
            // set, the event is posted with a null date and the list is redrawn.
            mAdapter.setItemCursor(cursor);
            EventBus.getDefault().post(new ActivityItemCursorDataChangedEvent(null));
            mAdapter.notifyDataSetChanged();
        } else if (loader.getId() == ACTIVITY_GROUPS_LOADER_ID) {
            mAdapter.swapCursor(cursor);
            // moveToLast reaches the oldest group because of the updated DESC sort order.
            if (cursor != null && cursor.moveToLast()) {
                Date oldest = new Date(cursor.getLong(UtilCursor.IActivityGroupsQuery.UPDATED));
                // Example: paging asked for groups before 10:00. Once that fetch has ended, an
                // oldest row still at 10:00 means nothing older came. While the fetch still runs,
                // the same date is expected and ignored.
                if (mOldestRequested != null && !mIsSyncing && oldest.equals(mOldestRequested)) {
                    // the last request for older groups brought nothing new
                    mNoMoreOlderGroups = true;
                }
                mOldestShown = oldest;
            }
            // Runs after the swap, so the spinner or the empty text matches the new row count.
            updateCustomEmptyView(mIsSyncing);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ACTIVITIES_LOADER_ID) {
            mAdapter.setItemCursor(null);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Shows the loading spinner while the feed is fetched and nothing is shown yet, the empty text otherwise.
     */
    public void updateCustomEmptyView(boolean isLoading) {
        if (mLoadingView == null || mEmptyView == null) {
            return;
        }
        // A missing adapter counts as empty.
        boolean isEmpty = mAdapter == null || mAdapter.getCount() == 0;
        mLoadingView.setVisibility(isLoading && isEmpty ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(!isLoading && isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getViewTrackerConstant() {
        return "activities";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder metric = MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant());
        String itemId = getFeedItemId();
        String userId = getFeedUserId();
        // The metadata names the feed kind in the same precedence that triggerFeedSync uses.
        if (itemId != null) {
            metric.addMetadata("ItemId", itemId);
        } else if (userId != null) {
            metric.addMetadata("UserId", userId);
        } else if (getFeedHashtag() != null) {
            metric.addMetadata("Hashtag", getFeedHashtag());
        }
        if (StringUtils.isNotBlank(mActivityId)) {
            metric.addMetadata("ActivityId", mActivityId);
        }
        metric.track();
    }

    /**
     * Fetches the feed's groups from the server; a null date fetches the newest ones (and replaces the cache),
     * a date the ones modified before it.
     */
    protected void triggerFeedSync(Date modifiedBefore) {
        String itemId = getFeedItemId();
        String userId = getFeedUserId();
        String hashtag = getFeedHashtag();
        // Only one kind is fetched, checked in the order item, user, hashtag, and then the event
        // feed.
        if (itemId != null) {
            ServerApi.getActivityFeedForItem(modifiedBefore, itemId, mReceiver);
        } else if (userId != null) {
            ServerApi.getActivityFeedForUser(modifiedBefore, userId, mReceiver);
        } else if (hashtag != null) {
            ServerApi.getActivityFeedForHashTag(modifiedBefore, hashtag, mReceiver);
        } else {
            ServerApi.getActivityFeedGroups(modifiedBefore, mReceiver);
        }
    }

    private void loadOlderGroups() {
        // Skips while a fetch runs, after the end was reached, before any group is shown, or when
        // this oldest date was already requested. The last check stops repeated scroll callbacks
        // from sending the same request.
        if (mIsSyncing || mNoMoreOlderGroups || mOldestShown == null || mOldestShown.equals(mOldestRequested)) {
            return;
        }
        mOldestRequested = mOldestShown;
        // Set before the receiver reports anything, so the next scroll callback starts no second
        // request.
        mIsSyncing = true;
        MetricBuilder.create().setMetricType("action").setIdentifier("loadMoreActivities").addMetadata("View", getViewTrackerConstant()).track();
        triggerFeedSync(mOldestRequested);
    }

    protected String getFeedItemId() {
        List<String> segments = mFeedUri.getPathSegments();
        // The first segment must be ItemTable.PATH_ITEM, followed by at least one more segment.
        // The last segment is the item id; e.g. a path ending in the item path and "42" gives
        // "42".
        if (!segments.isEmpty() && ItemTable.PATH_ITEM.equals(segments.get(0)) && segments.size() >= 2) {
            return mFeedUri.getLastPathSegment();
        }
        return null;
    }

    protected String getFeedUserId() {
        List<String> segments = mFeedUri.getPathSegments();
        // Needs exactly two segments, the first equal to the user table Uri's last segment. The
        // second segment is the user id.
        if (segments.size() == 2 && UserTable.CONTENT_URI.getLastPathSegment().equals(segments.get(0))) {
            return mFeedUri.getLastPathSegment();
        }
        return null;
    }

    protected String getFeedHashtag() {
        List<String> segments = mFeedUri.getPathSegments();
        // Needs at least three segments with "hashtag" second to last, as in buildHashtagFeedUri's
        // output. The last segment is the tag.
        if (segments.size() >= 3 && HASHTAG_PATH.equals(segments.get(segments.size() - 2))) {
            return mFeedUri.getLastPathSegment();
        }
        return null;
    }

    private void createCustomEmptyView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        mEmptyView = new TextView(mContext);
        mEmptyView.setText(R.string.no_activity_yet);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setVisibility(View.GONE);
        layout.addView(mEmptyView);
        // Inflated with the layout as parent only for its layout params, then added explicitly.
        mLoadingView = LayoutInflater.from(mContext).inflate(R.layout.loading_more, layout, false);
        mLoadingView.setVisibility(View.GONE);
        layout.addView(mLoadingView);
        // If the list has no parent, the overlay is never attached and neither the spinner nor the
        // empty text appears.
        ViewGroup parent = (ViewGroup) getAbsListView().getParent();
        if (parent != null) {
            // laid over the list, which stays shown: a header of the list (the profile's) shows even without groups
            parent.addView(layout);
        }
    }
}
