package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.ReceiverImpl;
import me.welretor.ui.BaseListFragment;
import me.welretor.views.CursorSectionAdapter;

/**
 * Base of the list screens fed by one cursor loader: the subclass says which loader to create
 * ({@link #createCursorLoader}), how to make and bind a row ({@link #newViewImpl}, {@link #getViewImpl}), how to group
 * the rows into sections ({@link #getGroupColumn}, {@link #getHeaderLayout}, {@link #isSectionEnabled}) and how to
 * refresh the data from the server ({@link #triggerDataSync}, whose results arrive through {@link #getReceiver()}).
 * While a refresh runs and the list is empty a spinner shows; an empty list shows {@link #getEmptyViewText()}.
 */
public abstract class AbstractListView extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CustomCursorAdapter mAdapter;
    private Intent mIntent;
    private CResultReceiver mReceiver;
    private TextView mEmptyView;
    private View mLoadingView;
    private boolean mSyncing = false;

    /**
     * The adapter of the list: the rows of the subclass, in sections when the subclass enables them.
     */
    public class CustomCursorAdapter extends CursorSectionAdapter {

        public CustomCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
            // isSectionEnabled() is read once, here, from the enclosing fragment, so a subclass
            // override must not depend on state set later.
            super(context, c, headerLayout, groupColumn, isSectionEnabled());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return newViewImpl(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            getViewImpl(view, context, cursor);
        }
    }

    // ---------------------------------------------------------------- what the subclasses say

    protected abstract void onItemSelection(AbsListView l, View v, int position, long id);

    protected abstract View newViewImpl(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void getViewImpl(View view, Context context, Cursor cursor);

    protected abstract CursorLoader createCursorLoader(int id, Bundle args);

    /**
     * Reads the screen's arguments from {@link #getIntent()}.
     */
    protected abstract void getIntentArgs();

    /**
     * @return the id of the cursor loader of the list
     */
    protected abstract int getLoaderIndentifier();

    protected abstract boolean isSearch();

    /**
     * Opens the search of the list.
     */
    protected abstract void goSearch();

    /**
     * Asks the server for fresh data; the results are reported to {@link #getReceiver()}.
     */
    protected abstract void triggerDataSync();

    /**
     * @return the cursor column whose value groups the rows into sections
     */
    protected abstract int getGroupColumn();

    /**
     * @return the layout of a section header, 0 for the default one
     */
    protected abstract int getHeaderLayout();

    public boolean isSectionEnabled() {
        return true;
    }

    /**
     * @return whether the user may add entries to the list
     */
    protected boolean getCanAdd() {
        return false;
    }

    protected boolean isRefreshButtonVisible() {
        return true;
    }

    protected String getEmptyViewText() {
        return getString(R.string.nothing_here_);
    }

    /**
     * Lets the subclass add header views to the list before its adapter is set.
     */
    public void addHeader(ListView list) {
    }

    protected CustomCursorAdapter createCursorAdapter() {
        return new CustomCursorAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
    }

    // ---------------------------------------------------------------- what the subclasses use

    public Intent getIntent() {
        return mIntent;
    }

    public CustomCursorAdapter getAbstractAdapter() {
        return mAdapter;
    }

    public Cursor getCursor() {
        return mAdapter != null ? mAdapter.getCursor() : null;
    }

    /**
     * @return the receiver to hand to the server calls of {@link #triggerDataSync()}
     */
    public ResultReceiver getReceiver() {
        return mReceiver;
    }

    /**
     * Opens the search of the list (the device's search key in the hosting activity).
     */
    public void startSearch() {
        goSearch();
    }

    // ---------------------------------------------------------------- life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras come from the fragment's arguments. A fragment with no arguments uses the
        // activity's intent instead.
        mIntent = BaseFragmentActivity.fragmentArgumentsToIntent(getArguments());
        if (getActivity() != null && getActivity().getIntent() != null && getArguments() == null) {
            mIntent = getActivity().getIntent();
        }
        // Runs after mIntent is set, so subclasses can read getIntent() here.
        getIntentArgs();
        // The Handler is created on the thread running onCreate, so sync results are delivered on
        // that thread.
        mReceiver = new CResultReceiver(new Handler());
        mReceiver.setReceiver(new ReceiverImpl(getActivity()) {
            @Override
            public void updateCustomEmptyView(Fragment fragment, boolean isWorking) {
                // The sync state is recorded even while detached, so the empty view is right when
                // it is next updated.
                mSyncing = isWorking;
                if (isAdded()) {
                    updateEmptyView();
                }
            }

            @Override
            protected void updateRefreshIconStatus(boolean syncing) {
                if (getActivity() instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) getActivity()).updateRefreshStatus(syncing);
                }
            }
        });
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AbsListView listView = getAbsListView();
        if (listView instanceof ListView) {
            // Headers go in before setListAdapter below; ListView expects header views to be added
            // before its adapter is set.
            addHeader((ListView) listView);
        }
        // On the first call getCursor() is null because mAdapter is not yet set. If the view is
        // rebuilt, the new adapter starts with the old adapter's cursor.
        mAdapter = createCursorAdapter();
        setListAdapter(mAdapter);
        if (listView != null) {
            createEmptyView(listView);
        }
        // initLoader reuses a running loader with this id and hands back its last cursor instead
        // of querying again.
        getLoaderManager().initLoader(getLoaderIndentifier(), null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            // Detaches the callbacks so sync results that arrive after destruction no longer reach
            // this fragment.
            mReceiver.clearReceiver();
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The click position counts header views. For example, with 2 headers a tap at position 2
        // is adapter row 0.
        int adapterPosition = position;
        if (l instanceof ListView) {
            adapterPosition -= ((ListView) l).getHeaderViewsCount();
        }
        // Taps on headers, or past the last row (footers), are ignored.
        if (adapterPosition < 0 || (mAdapter != null && adapterPosition >= mAdapter.getCount())) {
            return;
        }
        onItemSelection(l, v, adapterPosition, id);
    }

    // ---------------------------------------------------------------- loader

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) {
            // swapCursor does not close the old cursor; the loader owns and closes its cursors.
            mAdapter.swapCursor(cursor);
        }
        updateEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // The loader is about to close its cursor, so the adapter must let go of it first.
            mAdapter.swapCursor(null);
        }
    }

    // ---------------------------------------------------------------- menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Skipped when an earlier menu owner already added the refresh item, so it never appears
        // twice.
        if (isRefreshButtonVisible() && menu.findItem(R.id.menu_refresh) == null) {
            inflater.inflate(R.menu.refresh_menu_items, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            triggerDataSync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------- empty view

    private void createEmptyView(AbsListView listView) {
        // The empty view becomes a sibling of the list. With no parent none is created and
        // updateEmptyView does nothing.
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (parent == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        mEmptyView = new TextView(getActivity());
        mEmptyView.setId(R.id.empty_list_textview);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(getEmptyViewText());
        mEmptyView.setVisibility(View.GONE);
        layout.addView(mEmptyView);
        mLoadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, layout, false);
        mLoadingView.setVisibility(View.GONE);
        layout.addView(mLoadingView);
        parent.addView(layout);
        // AbsListView shows this layout instead of the list whenever the adapter is empty.
        listView.setEmptyView(layout);
    }

    private void updateEmptyView() {
        if (mEmptyView == null || mLoadingView == null) {
            return;
        }
        boolean isEmpty = mAdapter == null || mAdapter.isEmpty();
        // Empty and syncing shows the spinner; empty and idle shows the text; a list with rows
        // shows neither.
        mLoadingView.setVisibility(mSyncing && isEmpty ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(!mSyncing && isEmpty ? View.VISIBLE : View.GONE);
    }
}
