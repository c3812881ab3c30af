/*
 * Lists the user's bookmarked sessions and keeps the list in step with bookmark changes. The
 * loader's URI is built from the favourite ids read from UserContextCacheImpl when the loader is
 * created, so a changed bookmark set needs a restarted loader. The fragment listens to the cache
 * while resumed and restarts the loader on each update. Rows are drawn by AgendaCursorAdapter, and
 * a tap opens the session's details.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;

import java.util.List;

import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

/**
 * The "My Agenda" panel of the agenda: the user's bookmarked sessions of this agenda, in time order. It follows
 * the bookmarks as they change.
 */
public class MyAgendaListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, UserContextCacheListener {

    private static final int MY_AGENDA_LOADER_ID = 126;

    private AgendaCursorAdapter mAdapter;
    private String mListId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "ARGS" is the value of AgendaDayListFragment.ARG_LIST_ID; without arguments the sessions
        // are not narrowed to one list.
        mListId = getArguments() != null ? getArguments().getString("ARGS") : null;
        mAdapter = new AgendaCursorAdapter(getActivity(), getViewTrackerConstant());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        getLoaderManager().restartLoader(MY_AGENDA_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the cache does not call back into a
        // paused fragment.
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UserContextCacheImpl.getInstance().removeListener(this);
    }

    @Override
    public void userContextCacheUpdated() {
        // getLoaderManager needs the fragment attached; an update arriving while it is not is
        // ignored.
        if (isAdded()) {
            getLoaderManager().restartLoader(MY_AGENDA_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        UserContextCache cache = UserContextCacheImpl.getInstance();
        // Read now and built into the URI; later bookmark changes reach the list only through a
        // restart.
        List<String> favoriteIds = cache.getFavoriteItemIds();
        // With a list id, the selection keeps only that list's bookmarked items.
        String selection = mListId != null ? "items.list_id = ?" : null;
        String[] selectionArgs = mListId != null ? new String[]{mListId} : null;
        return new CursorLoader(getActivity(), ItemTable.buildAgendaItemListUri(favoriteIds), UtilCursor.IAgendaQuery.PROJECTION,
                selection, selectionArgs, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // Null when the adapter has no row at that position.
        if (cursor != null) {
            startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(cursor.getString(UtilCursor.IAgendaQuery.ITEM_ID), getActivity()));
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return "myAgenda";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ListId", mListId).track();
    }
}
