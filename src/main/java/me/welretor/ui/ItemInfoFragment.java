/*
 * Reads the item Uri from the arguments; its last path segment is the item id. Two cursor loaders
 * share one set of callbacks: one for the item row, which fills the views, and one for the item's
 * files, sorted alphabetically, which fill the files card. The bookmark button queues a background
 * job and then refreshes the icon from the user context cache on the UI thread. Times are
 * formatted in the event's time zone, read from the cloud config once in onCreate.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.WelreTorApplication;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Admin;
import me.welretor.model.ListType;
import me.welretor.ui.cards.CollapsableLinksCardView;
import me.welretor.ui.cards.RatingCardView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

import com.path.android.jobqueue.AsyncAddCallback;

/**
 * The "Info" tab of a plain item (list types REGULAR and FILE): picture, name, time or summary, location, the
 * HTML description, the item's files and its rating card; the bookmark menu adds or removes the item from the
 * user's bookmarks. Arguments: "ARGS" the item Uri, "activity_id", "ITEM_TYPE", "ARGS2" (opened as a micro app).
 */
public class ItemInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two ids tell the loaders apart in onCreateLoader and onLoadFinished, because both are
     * served by this one callback object.
     */
    private static final int ITEM_LOADER_ID = 140;
    private static final int ITEM_FILES_LOADER_ID = 141;

    /**
     * Null until onCreate runs inject, so this must not be used before onCreate.
     */
    @Inject
    ApiJobManager mApiJobManager;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate and the loaders can already use it.
     */
    private Context mContext;
    private Uri mItemUri;
    private String mItemId;
    private String mActivityId;
    private ListType mListType;
    private boolean mIsMicroApp;
    /**
     * Stays null when there is no event config; the null is still passed on to
     * DateUtils.getPeriod.
     */
    private String mEventTimeZone;

    private CircularPersonView mImageView;
    private TextView mNameView;
    private TextView mTimeView;
    private TextView mLocationView;
    private ItemDetailsWebView mDescriptionView;
    private CollapsableLinksCardView mFilesCard;
    private RatingCardView mRatingCard;
    private View mLoadingView;
    private MenuItem mBookmarkMenuItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelreTorApplication.getInstance().inject(this);
        Bundle args = getArguments();
        // "ARGS" must hold a string; Uri.parse throws NullPointerException on null.
        mItemUri = Uri.parse(args.getString("ARGS"));
        // For example, a Uri ending in /items/42 gives the id "42", which keys the files query,
        // the bookmark job, the rating card and the metrics.
        mItemId = mItemUri.getLastPathSegment();
        mActivityId = args.getString("activity_id");
        mListType = (ListType) args.getSerializable("ITEM_TYPE");
        // Defaults to false; only in micro app mode does the item name become the action bar
        // title.
        mIsMicroApp = args.getBoolean("ARGS2", false);
        Admin admin = CloudConfigFileManager.getEventConfig(mContext);
        if (admin != null) {
            mEventTimeZone = admin.getTimeZone();
        }
        // Without this, onCreateOptionsMenu is never called and the bookmark item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_info_fragment, container, false);
        mImageView = (CircularPersonView) view.findViewById(R.id.item_info_image);
        mNameView = (TextView) view.findViewById(R.id.item_info_name);
        mTimeView = (TextView) view.findViewById(R.id.item_info_time);
        mLocationView = (TextView) view.findViewById(R.id.item_info_location);
        mDescriptionView = (ItemDetailsWebView) view.findViewById(R.id.item_info_description);
        mFilesCard = (CollapsableLinksCardView) view.findViewById(R.id.item_info_files_card);
        mRatingCard = (RatingCardView) view.findViewById(R.id.item_info_rating_card);
        mLoadingView = view.findViewById(R.id.loading_spinner);
        mFilesCard.setTitle(getString(R.string.files));
        // Both cards start hidden. The files card shows only once a file with a URL is bound, and
        // the rating card only when ratings are enabled.
        mFilesCard.setVisibility(View.GONE);
        mRatingCard.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any existing loader with the same id and queries again, so each time
        // the activity is created the data is reloaded.
        getLoaderManager().restartLoader(ITEM_LOADER_ID, null, this);
        getLoaderManager().restartLoader(ITEM_FILES_LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bookmark_menu, menu);
        mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
        // The icon starts from the cached bookmark state, because the menu can be created after
        // the item has already been bound.
        updateBookmarkIconState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bookmark) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("bookmarkButton")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("View", getViewTrackerConstant())
                    .track();
            // The job is added asynchronously. Its callback is not assumed to run on the main
            // thread, so the icon update is posted with runOnUiThread.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override
                public void onAdded(long jobId) {
                    // If the fragment is detached, getActivity() would be null, so the refresh is
                    // skipped.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBookmarkIconState();
                            }
                        });
                    }
                }
            });
            // Returning true consumes the tap; any other menu item falls through to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than the files loader id gets the item loader.
        if (id == ITEM_FILES_LOADER_ID) {
            return new CursorLoader(mContext, ItemFileTable.buildByItemId(mItemId), UtilCursor.IItemFileQuery.PROJECTION, null, null,
                    ItemFileTable.DEFAULT_SORT_ALPHA);
        }
        return new CursorLoader(mContext, mItemUri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after the fragment is detached, or that come as a null cursor, are
        // dropped.
        if (!isAdded() || cursor == null) {
            return;
        }
        if (loader.getId() == ITEM_FILES_LOADER_ID) {
            bindFiles(cursor);
        } else if (cursor.moveToFirst()) {
            bindItem(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getViewTrackerConstant() {
        return "item";
    }

    @Override
    protected void trackFragmentView() {
        // Builds a view metric with the item id. ListType and ActivityId are added only when they
        // are present.
        MetricBuilder metric = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .addMetadata("ItemId", mItemId);
        if (mListType != null) {
            metric.addMetadata("ListType", mListType.name());
        }
        if (StringUtils.isNotBlank(mActivityId)) {
            metric.addMetadata("ActivityId", mActivityId);
        }
        metric.track();
    }

    private void bindItem(Cursor cursor) {
        mLoadingView.setVisibility(View.GONE);
        String name = cursor.getString(UtilCursor.IItemsQuery.NAME);
        mNameView.setText(name);
        mImageView.setGenericData(cursor.getString(UtilCursor.IItemsQuery.IMAGE_URL), name);
        if (mIsMicroApp) {
            setFlockActionBarTitle(name);
        }

        // Precedence for the second line: the period from the timings first, then the summary,
        // else the view is hidden. The dates are epoch milliseconds, as new Date(long) expects.
        if (UtilCursor.hasTimigs(cursor)) {
            Date startDate = new Date(cursor.getLong(UtilCursor.IItemsQuery.START_DATE));
            Date endDate = new Date(cursor.getLong(UtilCursor.IItemsQuery.END_DATE));
            mTimeView.setText(DateUtils.getPeriod(startDate, endDate, mEventTimeZone));
            mTimeView.setVisibility(View.VISIBLE);
        } else if (UtilCursor.hasSummary(cursor)) {
            mTimeView.setText(cursor.getString(UtilCursor.IItemsQuery.SUMMARY));
            mTimeView.setVisibility(View.VISIBLE);
        } else {
            mTimeView.setVisibility(View.GONE);
        }

        String location = cursor.getString(UtilCursor.IItemsQuery.LOCATION);
        if (StringUtils.isNotBlank(location)) {
            mLocationView.setText(location);
            mLocationView.setVisibility(View.VISIBLE);
        } else {
            mLocationView.setVisibility(View.GONE);
        }

        String description = cursor.getString(UtilCursor.IItemsQuery.DESCRIPTION);
        if (StringUtils.isNotBlank(description)) {
            // The card background colour is applied before the HTML is loaded into the description
            // view.
            mDescriptionView.loadCardBackgroundColor();
            mDescriptionView.loadDataWithoutDefaultPadding(description);
            mDescriptionView.setVisibility(View.VISIBLE);
        } else {
            mDescriptionView.setVisibility(View.GONE);
        }

        // The rating card is set up only when ENABLE_RATINGS is on (the call passes true as its
        // last argument). Nothing here hides the card again once it is shown.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true)) {
            mRatingCard.setItemData(mItemId, name, cursor.getString(UtilCursor.IItemsQuery.LIST_ID), getViewTrackerConstant(), "itemRateCard");
            mRatingCard.setVisibility(View.VISIBLE);
        }
    }

    private void bindFiles(Cursor cursor) {
        // Once the card is visible, later cursors are ignored so that a reload does not add the
        // same files again. An empty cursor leaves the card hidden.
        if (mFilesCard.getVisibility() == View.VISIBLE || !cursor.moveToFirst()) {
            return;
        }
        do {
            String url = cursor.getString(UtilCursor.IItemFileQuery.URL);
            // Rows with a blank URL are skipped. Each other row adds a VIEW intent for its URL,
            // and the first such row makes the card visible.
            if (StringUtils.isNotBlank(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mFilesCard.addConnectionItem(cursor.getString(UtilCursor.IItemFileQuery.NAME), intent, null);
                mFilesCard.setVisibility(View.VISIBLE);
            }
        } while (cursor.moveToNext());
    }

    private void updateBookmarkIconState() {
        // The menu may not exist yet when a bind or job callback arrives, so this does nothing
        // until both the menu item and the id are set.
        if (mBookmarkMenuItem != null && mItemId != null) {
            mBookmarkMenuItem.setIcon(UserContextCacheImpl.getInstance().isFavorite(mItemId)
                    ? R.drawable.actionbar_bookmarked : R.drawable.actionbar_bookmark);
        }
    }
}
