/*
 * Shows the lists that belong to one subject, whose id comes from the "ARGS" extra of an intent
 * rebuilt from the fragment arguments. Two loaders share one CursorAdapter: the full subject list
 * and a name search. Starting or closing a search destroys one loader and restarts the other, so
 * only one feeds the adapter at a time. A tap opens the items screen for that list. In update mode
 * the fragment waits for that screen's result, passes its "item" extra back to the caller and
 * finishes the host activity.
 */
package me.welretor.ui.itemlists;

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
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListConfig;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.util.SearchHelper;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.StringUtils;

public class SubjectListFragment extends BaseListFragment implements UtilCursor.IListQuery, LoaderManager.LoaderCallbacks<Cursor>,
		SearchHelper.SearchHandler {
	private static final int SUBJECT_LIST_IDENTIFIER = 105;
	private static final int SEARCH_SUBJECT_LIST_IDENTIFIER = 106;

	private static final String INTENT_ARGS = "ARGS";

	private CursorAdapter mAdapter;
	protected static final String SEARCH_FILTER = "search_filter";
	private String mFilter;
	/**
	 * True when the caller asked for update mode through the "isUpdate" extra; it decides between
	 * startActivity and startActivityForResult on a tap.
	 */
	private boolean isUpdate;

	private String subjectId;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The intent must exist before getIntentArgs runs, because that method reads subjectId and
		// isUpdate from it. The adapter below only hands row inflation and binding to newViewImpl
		// and getViewImpl.
		intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(this.getArguments());
		getIntentArgs();
		mAdapter = new CursorAdapter(getActivity(), null, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return newViewImpl(context, cursor, parent);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				getViewImpl(view, context, cursor);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getFlockActionBar().setTitle(intent.getStringExtra("TITLE"));

		setListAdapter(mAdapter);
		// restartLoader discards any existing loader with this id, so each activity creation
		// queries the subject's lists again.
		getLoaderManager().restartLoader(SUBJECT_LIST_IDENTIFIER, null, this);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		Cursor c = (Cursor) mAdapter.getItem(position);
		ListConfig listConfig = new ListConfig(c);
		Intent intent = ItemsWithDescriptionFragmentActivity.createIntent(getActivity(), listConfig, subjectId);
		trackItemClick(listConfig.getId());
		if (isUpdate) {
			intent.putExtra("isUpdate", true);
			// onActivityResult does not check request code 0; any RESULT_OK return is forwarded.
			startActivityForResult(intent, 0);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			// Only the "item" extra is copied into the new result intent before the host activity
			// finishes.
			intent.putExtra("item", data.getSerializableExtra("item"));
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == SEARCH_SUBJECT_LIST_IDENTIFIER) {
			String searchString = args.getString(SEARCH_FILTER);
			if (StringUtils.isEmpty(searchString)) {
				// A null or empty search term is replaced by a single space, so the search URI
				// always gets a non-empty term.
				searchString = " ";
			}
			Uri uri = ListTable.buildListSearchUri(subjectId, searchString);
			// Both queries sort by name with the LOCALIZED collation, so the order follows the
			// device locale.
			loader = new CursorLoader(getActivity(), uri, UtilCursor.IListQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
		} else if (id == SUBJECT_LIST_IDENTIFIER) {
			Uri uri = ListTable.buildGetBySubjectId(subjectId);
			loader = new CursorLoader(getActivity(), uri, UtilCursor.IListQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor without closing it, leaving that to the loader that
		// owns it.
		mAdapter.swapCursor(data);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public String getViewTrackerConstant() {
		return "listGroup";
	}

	@Override
	protected void trackFragmentView() {
		// Tags the view metric with the subject id so views of different subjects are counted
		// apart.
		MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("ListGroupId", subjectId)
				.track();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		SearchHelper.setupQuickSearch(menu, inflater, this);
	}

	@Override
	public void onSearch(String newText) {
		mFilter = newText;
		// Each call discards the full-list loader and restarts the search loader with the new
		// text, so every change of text runs a fresh query.
		getLoaderManager().destroyLoader(SUBJECT_LIST_IDENTIFIER);

		Bundle args = new Bundle();
		args.putString(SEARCH_FILTER, newText);
		getLoaderManager().restartLoader(SEARCH_SUBJECT_LIST_IDENTIFIER, args, this);
	}

	@Override
	public void onSearchClose() {
		mFilter = null;
		getLoaderManager().destroyLoader(SEARCH_SUBJECT_LIST_IDENTIFIER);
		// Closing the search brings back the unfiltered list for the same subject.
		getLoaderManager().restartLoader(SUBJECT_LIST_IDENTIFIER, null, this);
	}

	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
	}

	protected void getViewImpl(View view, Context context, Cursor cursor) {
		TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);

		TextView nameView = (TextView) view.findViewById(R.id.generic_list_item_text);
		nameView.setText(cursor.getString(2));

		// Column 3 holds HTML rendered through Html.fromHtml; rows without a description set the
		// view to GONE so the layout closes the gap.
		if (UtilCursor.hasSubjectDescription(cursor)) {
			descTextView.setText(Html.fromHtml(cursor.getString(3)));
			descTextView.setVisibility(View.VISIBLE);
		} else {
			descTextView.setVisibility(View.GONE);
		}
		CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
		String url = cursor.getString(6);
		// Both the column 6 image URL and the column 2 name are passed to the circular view.
		imageView.setGenericData(url, cursor.getString(2));
	}

	protected void getIntentArgs() {
		String id = intent.getStringExtra(INTENT_ARGS);
		if (id == null) {
			// finish() only requests closing, so the method carries on and subjectId is set to
			// null in this case.
			Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		subjectId = id;
		isUpdate = intent.getBooleanExtra("isUpdate", false);
	}

	private void trackItemClick(String itemId) {
		// Records the tap as an action metric tagged with the subject id and this screen's view
		// constant.
		MetricBuilder.create().setMetricType("action").setIdentifier("itemButton").addMetadata("ListId", subjectId)
				.addMetadata("View", getViewTrackerConstant()).track();
	}
}
