/*
 * Shows one speaker item and the sessions linked to it. Two cursor loaders start together in
 * onActivityCreated: one reads the speaker item and fills the photo, name, title line and
 * biography; the other reads SessionToSpeaker relationships aimed at the speaker and adds each
 * session as a link to its item details. The item id from the arguments drives both queries, the
 * bookmark job and the view metric, and the bookmark icon is redrawn from the user context cache
 * once a bookmark job is queued.
 */
package me.welretor.ui.speaker.details;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.Toast;

import com.path.android.jobqueue.AsyncAddCallback;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.cards.CollapsableLinksCardView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

/**
 * A speaker's details: photo, name, "title, company", biography and the sessions the speaker speaks at
 * (items linked to the speaker by a SessionToSpeaker relationship); the bookmark menu bookmarks the speaker.
 */
public class SpeakerDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids within this fragment's loader manager; onCreateLoader and onLoadFinished use them
     * to pick the query and the binding.
     */
    private static final int SPEAKER_LOADER_ID = 150;
    private static final int SESSIONS_LOADER_ID = 151;
    /**
     * Relationship type that names the link between a session and its speaker.
     */
    static final String SESSION_TO_SPEAKER = "SessionToSpeaker";

    @Inject
    ApiJobManager mApiJobManager;

    /**
     * Kept from onAttach for the loaders, the toast and the session intents.
     */
    private Context mContext;
    private String mItemId;
    private String mActivityId;

    private CircularPersonView mImageView;
    private TextView mNameView;
    private TextView mTitleView;
    private ItemDetailsWebView mBioView;
    private CollapsableLinksCardView mSessionsCard;
    private MenuItem mBookmarkMenuItem;
    /**
     * Ids of the sessions already on the card, so a repeated load adds no duplicate links; the
     * card is only ever added to, never cleared.
     */
    private final List<String> mShownSessionIds = new ArrayList<>();

    public static SpeakerDetailsFragment createInstance(String itemId, String activityId) {
        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        Bundle bundle = new Bundle();
        // These keys must match what onCreate reads back.
        bundle.putString("ARGS", itemId);
        bundle.putString("activity_id", activityId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills mApiJobManager before the bookmark menu can use it.
        WelreTorApplication.getInstance().inject(this);
        mItemId = getArguments().getString("ARGS");
        mActivityId = getArguments().getString("activity_id");
        // Without an item id nothing can be loaded, so the user is told and the host activity is
        // closed.
        if (StringUtils.isBlank(mItemId)) {
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speaker_details, container, false);
        mImageView = (CircularPersonView) view.findViewById(R.id.speaker_details_image);
        mNameView = (TextView) view.findViewById(R.id.speaker_details_name);
        mTitleView = (TextView) view.findViewById(R.id.speaker_details_title);
        mBioView = (ItemDetailsWebView) view.findViewById(R.id.speaker_details_bio);
        mSessionsCard = (CollapsableLinksCardView) view.findViewById(R.id.speaker_details_sessions_card);
        mSessionsCard.setTitle(getString(R.string.sessions));
        mSessionsCard.setBoldLinkText(true);
        // Hidden until at least one session is bound.
        mSessionsCard.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader, unlike initLoader, drops any earlier loader with the same id, so both
        // queries run again each time the activity is created.
        getLoaderManager().restartLoader(SPEAKER_LOADER_ID, null, this);
        getLoaderManager().restartLoader(SESSIONS_LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bookmark_menu, menu);
        // Kept so the icon can be updated after a bookmark job is queued.
        mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
        updateBookmarkIconState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bookmark) {
            // The job is queued in the background and its callback may arrive off the UI thread,
            // so the icon update is posted to that thread; it is skipped once the fragment is no
            // longer attached.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override
                public void onAdded(long jobId) {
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
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == SESSIONS_LOADER_ID) {
            // Relationship rows where the speaker is the target; bindSessions reads a session's
            // item id and name from each row.
            return new CursorLoader(mContext, ItemRelationshipTable.createByItemRelationshipTarget(mItemId, SESSION_TO_SPEAKER),
                    UtilCursor.IItemRelationshipQuery.PROJECTION, null, null, null);
        }
        // Any other id, in practice the speaker loader, reads the speaker item itself.
        return new CursorLoader(mContext, ItemTable.buildItemUri(mItemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after the fragment has detached, and null cursors, are ignored.
        if (!isAdded() || cursor == null) {
            return;
        }
        if (loader.getId() == SESSIONS_LOADER_ID) {
            bindSessions(cursor);
        } else if (cursor.moveToFirst()) {
            bindSpeaker(cursor);
        }
    }

    /**
     * Nothing to release, because each cursor is read through inside onLoadFinished and not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getViewTrackerConstant() {
        return "speaker";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder metric = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .addMetadata("ItemId", mItemId);
        // ActivityId is added only when the screen was opened with one.
        if (StringUtils.isNotBlank(mActivityId)) {
            metric.addMetadata("ActivityId", mActivityId);
        }
        metric.track();
    }

    private void bindSpeaker(Cursor cursor) {
        String name = cursor.getString(UtilCursor.IItemsQuery.NAME);
        mNameView.setText(name);
        mImageView.setGenericData(cursor.getString(UtilCursor.IItemsQuery.IMAGE_URL), name);

        List<String> titleParts = new ArrayList<>();
        // Title and company are trimmed and joined with a comma, and blank ones are dropped. The
        // summary stands in only when both are blank, and with no summary either the line is
        // hidden. For example, title "Editor" with a blank company gives "Editor".
        for (String part : new String[]{cursor.getString(UtilCursor.IItemsQuery.TITLE), cursor.getString(UtilCursor.IItemsQuery.COMPANY)}) {
            if (StringUtils.isNotBlank(part)) {
                titleParts.add(part.trim());
            }
        }
        if (titleParts.isEmpty() && UtilCursor.hasSummary(cursor)) {
            titleParts.add(cursor.getString(UtilCursor.IItemsQuery.SUMMARY));
        }
        if (titleParts.isEmpty()) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(StringUtils.join(titleParts, ", "));
            mTitleView.setVisibility(View.VISIBLE);
        }

        String bio = cursor.getString(UtilCursor.IItemsQuery.DESCRIPTION);
        if (StringUtils.isNotBlank(bio)) {
            // The background is set before the biography is loaded into the web view.
            mBioView.loadCardBackgroundColor();
            mBioView.loadDataWithoutDefaultPadding(bio);
            mBioView.setVisibility(View.VISIBLE);
        } else {
            mBioView.setVisibility(View.GONE);
        }
    }

    private void bindSessions(Cursor cursor) {
        // With no linked sessions the card stays as it is, hidden unless links were added earlier.
        if (!cursor.moveToFirst()) {
            return;
        }
        do {
            String sessionId = cursor.getString(UtilCursor.IItemRelationshipQuery.ITEM_ID);
            // Blank ids and sessions already on the card are skipped; the first link added makes
            // the card visible.
            if (StringUtils.isNotBlank(sessionId) && !mShownSessionIds.contains(sessionId)) {
                mShownSessionIds.add(sessionId);
                mSessionsCard.addConnectionItem(cursor.getString(UtilCursor.IItemRelationshipQuery.NAME),
                        ItemDetailsFragmentActivity.createItemDetailsIntent(sessionId, mContext), null);
                mSessionsCard.setVisibility(View.VISIBLE);
            }
        } while (cursor.moveToNext());
    }

    private void updateBookmarkIconState() {
        // Guarded because this runs both from menu creation and from the job callback, and the
        // menu may not exist yet.
        if (mBookmarkMenuItem != null && mItemId != null) {
            mBookmarkMenuItem.setIcon(UserContextCacheImpl.getInstance().isFavorite(mItemId)
                    ? R.drawable.actionbar_bookmarked : R.drawable.actionbar_bookmark);
        }
    }
}
