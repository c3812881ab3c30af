/*
 * Shows one day's sessions of a list and drives the parent's "Now" button. createInstance stores
 * the list id and the day in the arguments. onCreate reads them together with the event's time
 * zone, and onActivityCreated starts a loader whose URI carries the day's bounds from
 * getDayBounds. Each load swaps the cursor into the adapter and recomputes the first unfinished
 * session; a goToNow call made before the data or the view exists is remembered and replayed when
 * the load finishes. Scrolling passes that position and the visible range to the parent's
 * AgendaNowButton, but only on today's page while it is visible.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * The sessions of one agenda day (a page of the agenda), in time order, as narrowed by the applied filters.
 * On today's page the "Now" button follows the scroll: it points at the first session that has not ended.
 */
public class AgendaDayListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The key "ARGS" is also read by its literal value in MyAgendaListFragment, for its list id.
     */
    public static final String ARG_LIST_ID = "ARGS";
    public static final String ARG_DAY = "day";
    /**
     * Loader ids are scoped to this fragment's LoaderManager; MyAgendaListFragment uses 126.
     */
    private static final int AGENDA_DAY_LOADER_ID = 125;

    private AgendaCursorAdapter mAdapter;
    private String mListId;
    private String mDay;
    private String mTimeZone;
    /**
     * Set when goToNow comes too early; onLoadFinished checks it and calls goToNow again.
     */
    private boolean mGoToNowPending = false;
    /**
     * -1 until a load finds a session that has not ended.
     */
    private int mCurrentSessionPosition = -1;

    public static AgendaDayListFragment createInstance(String listId, String day, Bundle parentArgs) {
        AgendaDayListFragment fragment = new AgendaDayListFragment();
        // The parent's arguments are copied into a new bundle, so adding the list id and the day
        // leaves the parent's bundle unchanged.
        Bundle args = parentArgs != null ? new Bundle(parentArgs) : new Bundle();
        args.putString(ARG_LIST_ID, listId);
        args.putString(ARG_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The first and the last millisecond of a "yyyy-MM-dd" day in the given time zone.
     */
    static Date[] getDayBounds(String day, String timeZone) throws ParseException {
        // Locale.US keeps the day string's digits readable whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (StringUtils.isNotBlank(timeZone)) {
            // A blank zone leaves the device's zone in use. Example: in "GMT+02:00" a day starts
            // at 22:00 UTC of the day before and ends at 21:59:59.999 UTC of the day itself.
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        // A malformed day throws ParseException and a null day throws NullPointerException;
        // onCreateLoader catches both.
        Date start = format.parse(day);
        // The calendar uses the formatter's zone, so adding a day follows that zone's calendar.
        Calendar next = Calendar.getInstance(format.getTimeZone(), Locale.US);
        next.setTime(start);
        next.add(Calendar.DAY_OF_MONTH, 1); // 23 or 25 hours on a daylight-saving day
        return new Date[]{start, new Date(next.getTimeInMillis() - 1)}; // the query's BETWEEN includes its end
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are put there by createInstance.
        mListId = getArguments().getString(ARG_LIST_ID);
        mDay = getArguments().getString(ARG_DAY);
        Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
        if (admin != null) {
            // Stays null without an event config; the bounds, the row times and the today check
            // then use the device's zone.
            mTimeZone = admin.getTimeZone();
        }
        // Created here, before onActivityCreated attaches it, so a goToNow in between finds an
        // adapter without a cursor and stays pending.
        mAdapter = new AgendaCursorAdapter(getActivity(), getViewTrackerConstant());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        // Each scroll callback passes the first visible row and the visible count on to the Now
        // button.
        getAbsListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateNowButton(firstVisibleItem, visibleItemCount);
            }
        });
        // restartLoader rather than initLoader runs a new query each time the activity is created.
        getLoaderManager().restartLoader(AGENDA_DAY_LOADER_ID, null, this);
    }

    /**
     * Scrolls to the first session that has not ended yet (now, once the sessions are loaded).
     */
    public void goToNow() {
        // Needs an adapter with a cursor and a view; otherwise the request is parked in
        // mGoToNowPending.
        if (mAdapter == null || mAdapter.getCursor() == null || getView() == null) {
            mGoToNowPending = true;
            return;
        }
        mGoToNowPending = false;
        // Recomputed against the current time, since sessions may have ended after the load.
        mCurrentSessionPosition = AgendaCursorAdapter.findCurrentSessionPosition(mAdapter.getCursor(), System.currentTimeMillis());
        if (mCurrentSessionPosition >= 0) {
            AbsListView listView = getAbsListView();
            // A ListView jumps straight to the row; any other AbsListView scrolls there smoothly.
            if (listView instanceof ListView) {
                ((ListView) listView).setSelection(mCurrentSessionPosition);
            } else {
                listView.smoothScrollToPosition(mCurrentSessionPosition);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // If the day cannot be read, the loader is still created, with null bounds passed to
        // buildAgendaUri.
        Date start = null;
        Date end = null;
        try {
            Date[] bounds = getDayBounds(mDay, mTimeZone);
            start = bounds[0];
            end = bounds[1];
        } catch (ParseException | NullPointerException e) {
            DDLog.e(DDLog.DEFAULT_TAG, "bad agenda day " + mDay, e);
        }
        // Chronological order makes the first row found by findCurrentSessionPosition the earliest
        // unfinished session.
        return new CursorLoader(getActivity(), ItemTable.buildAgendaUri(mListId, start, end), UtilCursor.IAgendaQuery.PROJECTION,
                null, null, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it; the loader owns and closes its
        // cursors.
        mAdapter.swapCursor(cursor);
        // Cached so scroll updates of the Now button need no cursor scan.
        mCurrentSessionPosition = AgendaCursorAdapter.findCurrentSessionPosition(cursor, System.currentTimeMillis());
        if (mGoToNowPending) {
            goToNow();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // CursorAdapter.getItem returns the cursor moved to that position, or null when it has
        // none.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) {
            return;
        }
        String itemId = cursor.getString(UtilCursor.IAgendaQuery.ITEM_ID);
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("itemButton")
                .addMetadata("ItemId", itemId)
                .addMetadata("View", getViewTrackerConstant())
                .track();
        startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(itemId, getActivity()));
    }

    @Override
    public String getViewTrackerConstant() {
        // Becomes the "View" metadata of this page's item and bookmark metrics.
        return "list";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder.create().setMetricType("view").setIdentifier("agendaDay").addMetadata("ListId", mListId).addMetadata("Day", mDay).track();
    }

    private void updateNowButton(int firstVisible, int visibleCount) {
        // Only today's page, and only while its user-visible hint is set, so an off-screen page
        // does not overwrite the button.
        if (!isTodayPage() || !getUserVisibleHint()) {
            return;
        }
        // The button lives in the parent fragment's layout, not in this page's.
        Fragment parent = getParentFragment();
        if (parent != null && parent.getView() != null) {
            View button = parent.getView().findViewById(R.id.agenda_now_button);
            // The instanceof test also rules out a missing button, which findViewById reports as
            // null.
            if (button instanceof AgendaNowButton) {
                ((AgendaNowButton) button).setSameDayData(mCurrentSessionPosition, firstVisible, visibleCount);
            }
        }
    }

    private boolean isTodayPage() {
        // Same pattern and zone as the day string, so comparing strings compares calendar days in
        // the event's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (StringUtils.isNotBlank(mTimeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(mTimeZone));
        }
        return format.format(new Date()).equals(mDay);
    }
}
