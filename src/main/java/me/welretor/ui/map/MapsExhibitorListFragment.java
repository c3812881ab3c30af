/*
 * Lists exhibitor booths as MapsBoothHeaderView rows loaded through a CursorLoader, in one of
 * three modes chosen by the fragment arguments. Cluster mode shows the booths for a given list of
 * exhibitor ids. Filtered mode searches one level while leaving out one booth, and a tap returns
 * the chosen booth to the caller as a result. The default mode lists every booth sorted by name.
 * Search swaps between two loader ids: onSearch and onSearchClose destroy one loader and restart
 * the other. Between onResume and onPause the fragment listens to the user-context cache, so row
 * bookmark icons refresh when favorites change.
 */
package me.welretor.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.BoothTable;
import me.welretor.model.MapLevel;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SearchHelper;

import org.apache.commons.lang3.StringUtils;

public class MapsExhibitorListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchHelper.SearchHandler, UserContextCacheListener {

	/**
	 * When this argument key is present, the fragment runs in cluster mode;
	 * MapsExhibitorListFragmentActivity also uses it as its intent extra key.
	 */
	public static final String EXHIBITOR_IDS = "exhibitorids"; 
	protected static final String SEARCH_FILTER = "search_filter";
	/**
	 * This loader id serves the unfiltered list, and the next one serves search results.
	 */
	protected static final int MAPS_EXHIBITOR_LIST_FRAGMENT_IDENTIFIER = 1402;
	protected static final int SEARCH_BOOTH_LIST_FRAGMENT_IDENTIFIER = 1405;

	private ListView mListView;
	private Activity mContext;
	private String mFilter;
	private Bundle mPreSearchBundle;
	private SearchView mSearchView;
	private boolean isSearchEnabled = true;
	private String mLevelId;
	private String mLevelName;
	private String mExcludedBoothId;

	public static MapsExhibitorListFragment createInstance() {
		return new MapsExhibitorListFragment();
	}

	/**
	 * Creates the fragment in cluster mode.
	 */
	public static MapsExhibitorListFragment createInstance(ArrayList<String> exhibitorIds){
		MapsExhibitorListFragment mapsExhibitorFragment = new MapsExhibitorListFragment();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(EXHIBITOR_IDS, exhibitorIds);
		mapsExhibitorFragment.setArguments(bundle);
		return mapsExhibitorFragment;
	}

	/**
	 * Filtered mode needs both values to be non-null, because that is what isInFilteredMode
	 * checks.
	 */
	public static MapsExhibitorListFragment createInstance(String excludedBoothId, String selectedLevelId){
		MapsExhibitorListFragment mapsExhibitorFragment = new MapsExhibitorListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("excludedBoothIdKey", excludedBoothId);
		bundle.putString("selectedLevelKey", selectedLevelId);
		mapsExhibitorFragment.setArguments(bundle);
		return mapsExhibitorFragment;
	}

	public boolean isSearchEnabled() {
		return isSearchEnabled;
	}

	public void setSearchEnabled(boolean isSearchEnabled) {
		this.isSearchEnabled = isSearchEnabled;
	}

	public String getLevelId() {
		return mLevelId;
	}

	public void setLevelId(String levelId) {
		this.mLevelId = levelId;
	}

	public String getExcludedBoothId() {
		return mExcludedBoothId;
	}

	public void setExcludedBoothId(String excludedBoothId) {
		this.mExcludedBoothId = excludedBoothId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		super.onCreateView(inflater, container, savedInstanceState);

		View fragView = inflater.inflate(R.layout.maps_exhibitor_list_fragment, container, false);

		mListView = (ListView) fragView.findViewById(android.R.id.list);
		// The adapter starts with no cursor; onLoadFinished supplies one later. mContext has
		// already been set in onAttach, which runs before this method.
		mListView.setAdapter(new MapsExhibitorCursorAdapter(mContext, null, 0));

		setHasOptionsMenu(true);

		return fragView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onResume() {		
		super.onResume();

		// This registration pairs with the removal in onPause, so cache callbacks only arrive
		// while the fragment is resumed.
		UserContextCacheImpl.getInstance().addListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		UserContextCacheImpl.getInstance().removeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In filtered mode, the action bar title becomes the level name and the list is filled by
		// a search with an empty filter, not by the full-list loader.
		if (isInFilteredMode()){
			if (!StringUtils.isBlank(getArguments().getString("selectedLevelKey"))) {
				String boothLevel = getArguments().getString("selectedLevelKey");
				mLevelName = getLevelNameById(boothLevel);
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mLevelName);
			}
			searchBooths("");
		}else {
			getLoaderManager().restartLoader(MAPS_EXHIBITOR_LIST_FRAGMENT_IDENTIFIER, null, this);
		}
	}

	@Override
	public void onSearch(String filter) {
		mFilter = filter;

		// The full-list loader is dropped so that only the search loader feeds the adapter.
		getLoaderManager().destroyLoader(MAPS_EXHIBITOR_LIST_FRAGMENT_IDENTIFIER);

		searchBooths(filter);
	}


	@Override
	public void onSearchClose() {
		mFilter = null;

		// Filtered mode has no full-list loader to return to, so it re-runs the empty search.
		// Other modes drop the search loader and restart the full list.
		if (isInFilteredMode()) {
			searchBooths("");
		} else {
			getLoaderManager().destroyLoader(SEARCH_BOOTH_LIST_FRAGMENT_IDENTIFIER);
			getLoaderManager().restartLoader(MAPS_EXHIBITOR_LIST_FRAGMENT_IDENTIFIER, mPreSearchBundle, this);
		}

		mPreSearchBundle = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Cluster view gets neither the quick-search setup nor the hint and keyboard steps below.
		if (isSearchEnabled() && !isBoothClusterView())
		{
			SearchHelper.setupQuickSearch(menu, inflater, this, false);
		}

		if (!isBoothClusterView()) {
			MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);			
			mSearchView = (SearchView) searchViewMenuItem.getActionView();

			// The hint only appears when onActivityCreated has already resolved mLevelName.
			setSearchOnLevelHint();

			UIUtils.showKeyboard(getActivity(), mSearchView);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The level and excluded booth are copied from the arguments here, because the search URI
		// below reads them through the getters.
		if(isInFilteredMode()){
			setExcludedBoothId(getArguments().getString("excludedBoothIdKey"));
			setLevelId(getArguments().getString("selectedLevelKey"));

		}
		CursorLoader cursorLoader = null;

		// Cluster mode takes priority over the loader id and uses no sort order.
		if (getArguments() != null && getArguments().getStringArrayList(EXHIBITOR_IDS) != null) {
			cursorLoader = new CursorLoader(mContext, BoothTable.buildBoothByExhibitorIds(getArguments().getStringArrayList(EXHIBITOR_IDS)), ExhibitorBooth.ExhibitorBoothListQuery.PROJECTION, null, null, null);
		}
		else {

			if (id == SEARCH_BOOTH_LIST_FRAGMENT_IDENTIFIER) {

				// If the fragment is not added or has no args, this branch leaves cursorLoader
				// null.
				if (isAdded() && args != null) {
					String queryString = args.getString(SEARCH_FILTER);

					// An empty query is replaced by a single space, so a query of "" reaches the
					// URI builder as " ".
					if (StringUtils.isEmpty(queryString)) {
						queryString = " ";
					}
					cursorLoader = new CursorLoader(getActivity(), BoothTable.buildBoothSearchByLevelIdWithExclusion(queryString, getLevelId(), getExcludedBoothId()), ExhibitorBooth.ExhibitorBoothListQuery.PROJECTION, null, null, "name");
				}
			} else {

				cursorLoader = new CursorLoader(mContext, BoothTable.buildBoothAll(), 
						ExhibitorBooth.ExhibitorBoothListQuery.PROJECTION, null, null, "name");
			}
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		((MapsExhibitorCursorAdapter) mListView.getAdapter()).changeCursor(data);
		trackListSearch(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((MapsExhibitorCursorAdapter) mListView.getAdapter()).changeCursor(null);		
	}

	@Override
	public void userContextCacheUpdated() {
		((MapsExhibitorCursorAdapter) mListView.getAdapter()).notifyDataSetChanged();		
	}

	private class MapsExhibitorCursorAdapter extends CursorAdapter {

		public MapsExhibitorCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// A new header view is created per row; the adapter rebinds recycled views in
			// bindView.
			MapsBoothHeaderView boothHeader = new MapsBoothHeaderView(context);
			boothHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background_selector));
			return boothHeader;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column positions in ExhibitorBooth.ExhibitorBoothListQuery.PROJECTION
			String exhibitorName = cursor.getString(8);
			// The level column holds a level id, which getLevelNameById turns into a display name.
			String boothLevel = cursor.getString(6);
			String boothLocation = cursor.getString(7);
			final String itemId = cursor.getString(9);

			((MapsBoothHeaderView) view).setData(exhibitorName, getLevelNameById(boothLevel), boothLocation, itemId);
			// ExhibitorBooth is built from the cursor now, while it is positioned on this row; the
			// click may happen after the cursor has moved.
			final ExhibitorBooth exhibitorBooth = new ExhibitorBooth(cursor);

			view.setOnClickListener(new View.OnClickListener()			
			{
				@Override
				public void onClick(View v)
				{

					// Filtered mode hands the picked booth back to the caller as RESULT_OK. Other
					// modes open MapsActivity for the item id with CLEAR_TOP, then finish this
					// activity.
					if(isInFilteredMode()){
						Intent mapsIntent = new Intent(getActivity(), MapsActivity.class);
						mapsIntent.putExtra("selectedBoothKey", exhibitorBooth);
						getActivity().setResult(Activity.RESULT_OK, mapsIntent);
						getActivity().finish();
					}
					else {
						Intent mapsIntent = new Intent(getActivity(),MapsActivity.class);
						mapsIntent.putExtra("ARGS", itemId);
						mapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mapsIntent);
						getActivity().finish();
					}
				}


			});
		}
	}

	/**
	 * Scans the map levels for a matching id. If none matches, it falls back to a formatted string
	 * built from the raw id.
	 */
	private String getLevelNameById(String boothLevel) {
		List<MapLevel> mapLevelList = StateManager.getMapLevels(mContext);
		for (MapLevel mapLevel : mapLevelList) {
			if (mapLevel.getId().equals(boothLevel)){
				return mapLevel.getName();
			} 
		}
		return getResources().getString(R.string.booths_on_level, boothLevel);
	}

	private void searchBooths(String filter) {
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_FILTER, filter);

		// Restarting under the same id discards any previous search, so only the latest filter
		// drives the list.
		getLoaderManager().restartLoader(SEARCH_BOOTH_LIST_FRAGMENT_IDENTIFIER, bundle, this);
	}

	private boolean isBoothClusterView() {		
		return getArguments() != null && getArguments().getStringArrayList(EXHIBITOR_IDS) != null;	
	}

	private void setSearchOnLevelHint() {
		if (mLevelName != null && mSearchView != null){
			mSearchView.setQueryHint(getString(R.string.searching_on, mLevelName));
		}			
	}

	private boolean isInFilteredMode(){
		return (getArguments() != null 
				&& getArguments().getString("excludedBoothIdKey") != null 
				&& getArguments().getString("selectedLevelKey") != null);
	}

	/**
	 * buildListSearchMetric can return null, and a metric is tracked only when one is returned.
	 */
	private void trackListSearch(Cursor cursor){
		MetricBuilder metricBuilder = buildListSearchMetric(cursor, mSearchView, "submitMapSearch");

		if (metricBuilder != null){
			metricBuilder.addMetadata("View", "map");		
			metricBuilder.track();
		}
	}
}
