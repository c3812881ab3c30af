package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the app's list screens. Its view ({@link #getViewIdToInflate()}) holds an {@link AbsListView} (a list or
 * a grid) with the id {@code android.R.id.list}; a tap on a row calls {@link #onListItemClick}. Like
 * {@link BaseFragment} it gives access to the action bar, tracks a view metric when shown and has a first say on
 * the back key.
 */
public class BaseListFragment extends Fragment {

    private AbsListView mAbsListView;
    /**
     * The adapter is kept apart from the list view. It can then be set before the view exists and
     * is applied again to each new view.
     */
    private ListAdapter mListAdapter;

    /**
     * @return the layout of the screen; it must hold an AbsListView with the id android.R.id.list
     */
    public int getViewIdToInflate() {
        return R.layout.base_list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getViewIdToInflate(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        // A layout without an AbsListView under android.R.id.list leaves the list null. Click
        // handling and adapter changes then have nothing to act on.
        if (list instanceof AbsListView) {
            attachListView((AbsListView) list);
        } else {
            mAbsListView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Only the view is dropped. The adapter stays and is put back on the list of the next
        // view.
        mAbsListView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        trackFragmentView();
    }

    private void attachListView(AbsListView listView) {
        mAbsListView = listView;
        mAbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast cannot fail because this listener is only ever set on an AbsListView.
                onListItemClick((AbsListView) parent, view, position, id);
            }
        });
        // An adapter set before the list existed is applied as soon as the list is attached.
        if (mListAdapter != null) {
            mAbsListView.setAdapter(mListAdapter);
        }
    }

    /**
     * @return the list (or grid) of the screen, or null when its view has none
     */
    public AbsListView getAbsListView() {
        // The list is looked up and attached on first use when onViewCreated did not attach it.
        // This works only once the fragment has a view.
        if (mAbsListView == null && getView() != null) {
            View list = getView().findViewById(android.R.id.list);
            if (list instanceof AbsListView) {
                attachListView((AbsListView) list);
            }
        }
        return mAbsListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        // Stored before the list is looked up, so the adapter survives even when there is no list
        // yet.
        mListAdapter = adapter;
        AbsListView listView = getAbsListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Called when a row of the list is tapped.
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    /**
     * @return the support action bar of the hosting activity, or null when it has none
     */
    public ActionBar getFlockActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }

    public void setFlockActionBarTitle(String title) {
        ActionBar actionBar = getFlockActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Sets the navigation mode of the action bar (standard, list or tabs) when the screen changes what it shows.
     */
    @SuppressWarnings("deprecation")
    public void informActionBarModeChange(int navigationMode) {
        ActionBar actionBar = getFlockActionBar();
        // The navigation mode is only set when it differs from the current one, so asking again
        // for the same mode leaves the bar untouched.
        if (actionBar != null && actionBar.getNavigationMode() != navigationMode) {
            actionBar.setNavigationMode(navigationMode);
        }
    }

    /**
     * Called by the hosting activity when a key is pressed, before it handles the key itself.
     *
     * @return true when the fragment handled the key and the activity must not
     */
    public boolean onBackButtonPressed(int keyCode) {
        return false;
    }

    /**
     * @return the name of this screen in the view and action metrics
     */
    public String getViewTrackerConstant() {
        return getClass().getSimpleName();
    }

    /**
     * Tracks that the screen was viewed; screens override it to add their metadata.
     */
    protected void trackFragmentView() {
        String identifier = getViewTrackerConstant();
        if (StringUtils.isNotBlank(identifier)) {
            MetricBuilder.create().setMetricType("view").setIdentifier(identifier).track();
        }
    }

    /**
     * Builds the metric of a search submitted in the list: the searched text and the number of results.
     *
     * @return the metric to complete and track, or null when nothing was searched
     */
    protected MetricBuilder buildListSearchMetric(Cursor cursor, String searchText, String identifier) {
        // Whitespace-only text counts as no search. Callers must handle the null result before
        // tracking.
        if (StringUtils.isBlank(searchText)) {
            return null;
        }
        // A missing or closed cursor is recorded as 0 results instead of being queried.
        int resultCount = (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
        return MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier(identifier)
                .addMetadata("SearchText", searchText.trim())
                .addMetadata("ResultCount", resultCount)
                .addMetadata("View", getViewTrackerConstant());
    }

    protected MetricBuilder buildListSearchMetric(Cursor cursor, SearchView searchView, String identifier) {
        // A null SearchView or an empty query yields null text, and so no metric.
        String searchText = searchView == null || searchView.getQuery() == null ? null : searchView.getQuery().toString();
        return buildListSearchMetric(cursor, searchText, identifier);
    }
}
