/*
 * Lists the filters of one filter group, each with its exhibitor count, loaded by CursorLoader
 * from FilterTable URIs. Two loader ids share onCreateLoader: the normal one for the whole group,
 * and a search one whose text arrives in a Bundle from onSearch. onSearchClose switches back by
 * restarting the normal loader. Each finished cursor replaces the adapter's cursor, and tapping a
 * row opens the exhibitor grid for that filter's name and id.
 */
package me.welretor.ui.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.FilterTable;
import me.welretor.model.FilterGroup;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.SearchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment to display filter names in a list. ( Which contains items )
 * 
 */
public class ExhibitorFilterGroupListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> , SearchHelper.SearchHandler {
	public static final String FILTER_GROUP = "filter_group";

	/**
	 * The two loader ids onCreateLoader answers; for any other id it returns null.
	 */
	private static final int NORMAL_LOADER_IDENTIFIER = 134;
	private static final int SEARCH_LOADER_IDENTIFIER = 137;

	private Context mContext;
	private CursorAdapter mCursorAdapter;
	private FilterGroup mFilterGroup;

	private static final String SEARCH_FILTER = "search_filter";
	/**
	 * The list id goes under the plain key "ARGS" next to the filter group; this class reads back
	 * only FILTER_GROUP.
	 */
	public static ExhibitorFilterGroupListFragment getInstance(FilterGroup filterGroup, String listId) {
		ExhibitorFilterGroupListFragment exhibitorFilterGroupListFragment = new ExhibitorFilterGroupListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("ARGS", listId);
		bundle.putSerializable(FILTER_GROUP, filterGroup);
		exhibitorFilterGroupListFragment.setArguments(bundle);

		return exhibitorFilterGroupListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filter group is required by both loaders and the view metric, so without it the host
		// activity is ended with a toast.
		mFilterGroup = (FilterGroup) getArguments().getSerializable(FILTER_GROUP);
		if (mFilterGroup == null) {
			Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept as mContext here, before onActivityCreated, which uses it for the
		// adapter and the loaders.
		mContext = activity;
	}

	/**
	 * Creates the mCursorAdapter and sets it as this list view's adapter then
	 * initiates the loader that will fill the view.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; rows appear once onLoadFinished hands it one.
		mCursorAdapter = new ExhibitorFilterGroupAdapter(mContext, null);
		setListAdapter(mCursorAdapter);

		// load the filters of this filter group via Loader
		getLoaderManager().restartLoader(NORMAL_LOADER_IDENTIFIER, null, this);

	}

	/**
	 * Creates the loader for the normal or the search query
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		Uri uri;

		// Both queries sort on filter_name and use the same projection, so the adapter and click
		// handler read the same column indexes in both modes.
		if (id == NORMAL_LOADER_IDENTIFIER) {
			uri = FilterTable.buildFilterItemCountByFilterGroupId(mFilterGroup.getId());
			cl = new CursorLoader(mContext, uri, UtilCursor.IFilterGroupItemCountQuery.PROJECTION, null, null, "filter_name");
		} else if (id == SEARCH_LOADER_IDENTIFIER) {
			// Only onSearch starts this id, and it always passes a Bundle, so args is not null
			// here.
			String filter = args.getString(SEARCH_FILTER);
			// Empty or null text is replaced by a single space so the search URI always gets a
			// value, e.g. onSearch("") queries with " ".
			if (StringUtils.isEmpty(filter)) {
				filter = " ";
			}
			uri = FilterTable.buildFilterItemCountByFilterGroupIdSearch(mFilterGroup.getId(), filter);
			cl = new CursorLoader(mContext, uri, UtilCursor.IFilterGroupItemCountQuery.PROJECTION, null, null, "filter_name");
		}
		return cl;
	}

	/**
	 * Sets the value of the mCursorAdapter to a new cursor containing the data
	 */
	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		// changeCursor also closes the cursor it replaces, so old query results are released on
		// each reload.
		mCursorAdapter.changeCursor(cursor);
	}

	/**
	 * Opens the exhibitor grid of the filter clicked in the list
	 */
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// getItem returns the adapter's cursor moved to this position, so the reads below come
		// from the tapped row.
		final Cursor cursor = (Cursor) mCursorAdapter.getItem(position);

		// columns: 0 filter name, 1 filter id
		final String filterName = cursor.getString(0);
		final String filterId = cursor.getString(1);

		final Intent exhibitorGridIntent = ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntent(filterName, filterId, getActivity());
		startActivity(exhibitorGridIntent);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Dropping the cursor on reset stops the adapter from using a cursor the loader is about
		// to close.
		mCursorAdapter.changeCursor(null);
	}

	/**
	 * Gets the result after a search
	 */
	@Override
	public void onSearch(final String searchText) {
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_FILTER, searchText);
		// Restarting, rather than initializing, makes the loader run a new query with the new text
		// even when the search loader already exists.
		getLoaderManager().restartLoader(SEARCH_LOADER_IDENTIFIER, bundle, this);
	}

	/**
	 * return to the list of items before the search
	 */
	@Override
	public void onSearchClose() {
		getLoaderManager().restartLoader(NORMAL_LOADER_IDENTIFIER, null, this);
	}

	@Override
	public String getViewTrackerConstant() {
		return "exhibitorFilterGroup";
	}

	@Override
	protected void trackFragmentView() {
		// The metric records the viewed group's id, so it needs mFilterGroup from onCreate.
		MetricBuilder.create().setMetricType("view")
				.setIdentifier(getViewTrackerConstant()).addMetadata("FilterGroupId", mFilterGroup.getId()).track();
	}

	/**
	 * Binds each row of the count query into the generic list item layout.
	 */
	private class ExhibitorFilterGroupAdapter extends CursorAdapter {

		public ExhibitorFilterGroupAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
			final TextView titleTextview = (TextView) view.findViewById(R.id.generic_list_item_text);

			// columns: 0 filter name, 2 item count
			titleTextview.setText(cursor.getString(0));

			final int count = cursor.getInt(2);

			// The count both picks the plural form and fills in the number, e.g. in English count
			// 1 uses the one form and count 5 the other form.
			descTextView.setText(getResources().getQuantityString(R.plurals.exhibitors, count, count));
			// The generic layout's icon is hidden on every filter row.
			view.findViewById(R.id.generic_list_item_icon).setVisibility(View.GONE);
		}
	}
}
