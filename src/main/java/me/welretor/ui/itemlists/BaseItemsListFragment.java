/*
 * Shows the items of one list from a content provider in a sectioned list, with a quick-search
 * filter on top. reloadFromFragment turns the fragment arguments into an intent. It reads the list
 * id from either a search URI or the "ARGS" extra, and creates a CustomCursorAdapter whose row
 * creation and binding call back into newViewImpl and getViewImpl. Two loader ids feed the same
 * adapter: id 1 loads the list by topic and id 103 loads a filtered search URI. onSearch and
 * onSearchClose switch between them by destroying one loader and restarting the other.
 * MetricBuilder events record the screen view, the first search text entry, search results and
 * item clicks.
 */
package me.welretor.ui.itemlists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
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
import android.widget.Toast;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.model.ListType;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.util.SearchHelper;
import me.welretor.views.CircularPersonView;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.StringUtils;

public class BaseItemsListFragment  extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, UtilCursor.IItemsQuery, SearchHelper.SearchHandler {

	public static final int LIST_SECTION_SEPERATOR = R.layout.list_section_separator;
	protected static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;
	protected static final int SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER = 103;
	protected static final String SEARCH_FILTER = "search_filter";
	private CursorSectionAdapter mAdapter;
	private Context mContext;
	private String mListId;
	private ListType listType = ListType.REGULAR;
	private boolean isSearchEnabled = true;
	private TextView mEmptyView;
	private View mLoadingView;
	private String mFilter;
	protected Bundle mPreSearchBundle;
	private String mEventTimeZone;
	private Intent mIntent;
	private String mtopBarTitle;
	private boolean isTextViewEnterTextTracked = false;

	/**
	 * Rebuilds intent, list id, title and adapter from an argument bundle. If an adapter already
	 * exists, it is detached and loader 1 destroyed before the replacement adapter is made.
	 */
	@SuppressLint("InflateParams") public void reloadFromFragment(Bundle args) {
        setIntent(BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(args));
       
        // Reads the intent stored just above, so setIntent has to come first.
        getIntentArgs();
        mtopBarTitle = getIntent().getStringExtra("TITLE");
        
        if (getAdapter() != null) {
            setListAdapter(null);
            getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
        }

        setAdapter(createCursorAdapter());
        
        setFlockActionBarTitle(mtopBarTitle);
        // Search screens use standard action bar navigation (mode 0) with no list navigation
        // callbacks.
        if(isSearch()){
        	// standard navigation mode
        	getFlockActionBar().setNavigationMode(0);
        	 getFlockActionBar().setListNavigationCallbacks(null, null);

        }
	}
	public Intent getIntent() {return mIntent; }
	public void setIntent(Intent value) {
		
		mIntent = value;
		
	}
	 /**
	  * Called by CustomCursorAdapter.newView for every new row.
	  */
	 public View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
    }

    /**
     * Column 4 is the row title and is also passed with column 3, the image URL, to the circular
     * icon.
     */
    public void getViewImpl(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(cursor.getString(4));
        setItemDescriptionView( (TextView) view.findViewById(R.id.generic_list_item_description), cursor);
    	
        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        final String imageUrl = cursor.getString(3); 
        imageView.setGenericData(imageUrl, cursor.getString(4));
    }
	public CursorSectionAdapter getAdapter() {
		return mAdapter;
	}
	public void setAdapter(CursorSectionAdapter adapter) {
		mAdapter = adapter;
	}
	public String getListId() {
		return mListId;
	}
	public void setListId(String listId) {
		mListId = listId;
	}
	
	public ListType getListType() {
		return listType;
	}
	public void setListType(ListType listType) {
		this.listType = listType;
	}
	
	public boolean isSearchEnabled() {
		return isSearchEnabled;
	}
	public void setSearchEnabled(boolean isSearchEnabled) {
		this.isSearchEnabled = isSearchEnabled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// mContext must be set before reloadFromFragment, because getIntentArgs uses it for its
		// error Toast.
		mContext = this.getActivity();
		setHasOptionsMenu(true);
		reloadFromFragment(getArguments());
		
		Admin eventAdmin = CloudConfigFileManager.getEventConfig(mContext);
		if(eventAdmin != null){
			// mEventTimeZone stays null when there is no event config, and is then passed as null
			// to DateUtils.getPeriod.
			mEventTimeZone = eventAdmin.getTimeZone();
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Single choice mode is only set on a ListView; fast scroll is enabled for any
		// AbsListView.
		if (getAbsListView() instanceof ListView) {
			getAbsListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		getAbsListView().setFastScrollEnabled(true);
		// Attaches the adapter created in reloadFromFragment, then starts the topic query with no
		// arguments.
		setListAdapter(getAdapter());
		getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, null, this);
		// Runs here because it needs the list view and its parent to exist.
		createCustomEmptyView();
	}
	
	/**
	 * Creates the loader for the requested id, and returns null for any other id. The search
	 * loader also returns null without an activity or a bundle. An empty filter becomes a single
	 * space before the search URI is built, so "" is searched as " ". Search results are sorted by
	 * name with localized collation; the topic query passes no sort order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		CursorLoader cl = null;
    	
    	if(loaderId == SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER)
    	{
    		if(getActivity()==null || bundle==null)
    			return null;
    		final String SEARCH_FILTER = BaseItemsListFragment.SEARCH_FILTER;
    		String filter = bundle.getString(SEARCH_FILTER); 
    		if(StringUtils.isEmpty(filter)){filter = " ";}
    		Uri businessUri = ItemTable.buildSearchUri(getListId(),filter);            
    		cl = new CursorLoader(getActivity(), businessUri, UtilCursor.IItemsQuery.PROJECTION, null, null, "name COLLATE LOCALIZED");
    	}
    	else if (loaderId == ITEM_LIST_FRAGMENT_IDENTIFIER) {
    		final Uri itemsUri = ItemTable.buildGetByTopicUri(getListId());
    		
    		cl = new CursorLoader(getActivity(), itemsUri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
    	}
    	return cl;
	}
	/**
	 * Results from both loaders go into the one adapter. Only search results are reported to
	 * analytics.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		getAdapter().changeCursor(cursor);
		if(loader.getId()==SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER){
			trackListItemSearch(cursor);
		}	

		// Hides the spinner and reveals the empty text after the first load. Until then an empty
		// list shows only the spinner.
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor before the loader releases it.
		getAdapter().changeCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if(isSearchEnabled()){
			SearchHelper.setupQuickSearch(menu, inflater, this);
		}
	}

	@Override
	public void onSearch(String query) {
		// The text-entry metric is sent once per fragment instance; the flag is never reset, not
		// even by onSearchClose.
		if(!isTextViewEnterTextTracked){	
			
			trackSearchTextChange();
			isTextViewEnterTextTracked = true;
		}
		
		mFilter = query;
		// Each query stops the topic loader and restarts the search loader with the new filter,
		// replacing any earlier search query.
		getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_FILTER, query);
		getLoaderManager().restartLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER, bundle, this);

	}

	@Override
	public void onSearchClose() {
		mFilter = null;
		getLoaderManager().destroyLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER);
		// mPreSearchBundle is handed to loader 1, but onCreateLoader does not read the bundle for
		// that id.
		getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, mPreSearchBundle, this);
		mPreSearchBundle = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// When the menu is rebuilt during an active filter, the search view is expanded again and
		// refilled without submitting. This keeps the shown text matching the filtered list.
		if (StringUtils.isNotBlank(mFilter)) {
			MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
			if (searchMenuItem != null) {
				final SearchView searchView = (SearchView) searchMenuItem.getActionView();
				if (searchView != null) {
					searchView.setIconified(false);
					searchView.setQuery(mFilter, false);
				}
			}
		}
	}

	@SuppressLint("NewApi") 
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		startItemOnClickActivity(l, v, position, id);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public String getViewTrackerConstant() { return "list";}

	@Override
	protected void trackFragmentView() {
		
		// Only REGULAR lists send a view metric.
		if (getListType() == ListType.REGULAR) {
			
			MetricBuilder.create().
			setMetricType("view").
			setIdentifier(getViewTrackerConstant()).
			addMetadata("ListId", mListId).
			track();
		}
	}
	
	
	
	/**
	 * Builds a centred layout holding the hidden empty text and a loading spinner. It is added to
	 * the list's parent and registered as the list's empty view, so it shows only while the
	 * adapter has no rows. The parent must be a ViewGroup.
	 */
	protected void createCustomEmptyView() {

		final LinearLayout mLayout = new LinearLayout(getActivity());
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLayout.setGravity(Gravity.CENTER);
		mEmptyView = new TextView(getActivity());
		mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mEmptyView.setId(R.id.empty_list_textview);		
		mEmptyView.setText(getEmptyViewText());
		mEmptyView.setVisibility(View.GONE);

		mLayout.addView(mEmptyView);
		mLoadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, null);
		mLoadingView.setId(R.id.loading_spinner);
		mLayout.addView(mLoadingView);

		((ViewGroup) getAbsListView().getParent()).addView(mLayout);
		getAbsListView().setEmptyView(mLayout);
	}

	/**
	 * With an action bar title the text is the "no" string, a space and the title; without a title
	 * it is the nothing_here_ string.
	 */
	protected String getEmptyViewText() {
		return getFlockActionBar().getTitle() != null ? getString(R.string.no) 
				+ " " + getFlockActionBar().getTitle() : getString(R.string.nothing_here_);
	}
	
	protected CursorSectionAdapter createCursorAdapter(){
		// Column 4 is used as the group column for section separators; the cursor starts as null
		// until a load finishes.
		return new CustomCursorAdapter(getActivity(), null, R.layout.list_section_separator, 4);
	}
	/**
	 * Forwards row creation and binding to the enclosing fragment, so subclasses change row layout
	 * by overriding newViewImpl and getViewImpl.
	 */
	protected class CustomCursorAdapter extends CursorSectionAdapter{

		public CustomCursorAdapter(Context context, Cursor cursor, int sectionSeparatorLayot, int groupColumn){
			// Takes the section flag from the fragment's isSectionEnabled.
			super(context, cursor, sectionSeparatorLayot, groupColumn, BaseItemsListFragment.this.isSectionEnabled());
		}
		public CustomCursorAdapter(Context context, Cursor cursor, int sectionSeparatorLayot, int groupColumn, boolean isShowSections){
			super(context, cursor, sectionSeparatorLayot, groupColumn, isShowSections);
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
	protected boolean getCanAdd(){
		boolean isBundledApp = StateManager.isBundledApp(getActivity());
		
		// Adding is allowed only in the bundled app while DISABLE_ITEM_ADDITIONS is off; that
		// setting defaults to false.
		return isBundledApp && !CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
	}
	protected void getIntentArgs() {
		// For search, the list id is path segment index 2 of the intent's data URI, and get(2)
		// throws if the path is shorter. Otherwise a missing "ARGS" extra shows a Toast and
		// finishes the activity, but the method continues and sets the list id to null.
		if (isSearch()) {
			final Uri businessUri = getIntent().getData();					
			
			 setListId(businessUri.getPathSegments().get(2));

		} else {
			final String args = getIntent().getStringExtra("ARGS");
			if(args == null){
				Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			setListId(args);
		}

	}

	/**
	 * True only when the intent has a data URI that ItemTable.isBusinessSearch accepts.
	 */
	protected boolean isSearch() {
		boolean result = false;

		if (getIntent() != null) {
			final Uri uri = getIntent().getData();
			if (uri != null) { result = ItemTable.isBusinessSearch(uri);}
		}

		return result;
	}
	
	protected boolean isSectionEnabled(){return true;}
	
	protected void setItemDescriptionView(TextView descriptionTextView, Cursor cursor)
	{
		// Visibility is reset first because a recycled row may have been hidden by the last
		// branch.
		descriptionTextView.setVisibility(View.VISIBLE);
		// Columns 19 and 20 hold start and end times as epoch milliseconds. An unfinished item
		// shows its period in the event time zone in dark text; a past one shows its end time in
		// friendly form.
		if (UtilCursor.hasTimigs(cursor)) {
			Date endDate = new Date(cursor.getLong(20));				
			Date startDate = new Date(cursor.getLong(19));
			boolean isInPast = DateUtils.isInPast(endDate);
			if (!isInPast) {
				descriptionTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
				descriptionTextView.setText(DateUtils.getPeriod(startDate, endDate, mEventTimeZone));

			} else {

				descriptionTextView.setText(DateUtils.getFriendlyTime(endDate)); 
				descriptionTextView.setTextColor(getResources().getColor(R.color.text_color));

			}

		} else if (UtilCursor.hasSummary(cursor)) {
			// Without timings, column 24 holds the summary text.
			final String summary = cursor.getString(24);
			descriptionTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
			descriptionTextView.setText(summary);
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}
	}	
	
	protected void startItemOnClickActivity(AbsListView l, View v, int position, long id){
		// Column 1 of the clicked row is the item id used for the details screen and the click
		// metric.
		String businessId = ((Cursor)getAdapter().getItem(position)).getString(1);
		Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId,mContext);
		trackItemClick(businessId);
		startActivity(intent);
	}	 
	
	private void trackSearchTextChange(){

		MetricBuilder.create().
		setMetricType("action").
		setIdentifier("enterListSearchTextField").
		addMetadata("ListId", mListId).
		addMetadata("View", getViewTrackerConstant()).
		track();
	}	

	private void trackItemClick(String itemId) {
		
		MetricBuilder.create().
		setMetricType("action").
		setIdentifier("itemButton").
		addMetadata("ItemId", itemId).
		addMetadata("View", getViewTrackerConstant()).
		track();
	}	
	
	private void trackListItemSearch(Cursor cursor){
		MetricBuilder m = buildListSearchMetric(cursor, mFilter, "submitListSearch");
		
		// buildListSearchMetric may return null, in which case nothing is tracked.
		if(m!=null){
			
			m.addMetadata("ListId", mListId);
			m.track();
		}
	}	
}
