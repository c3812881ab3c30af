/*
 * Shows one list's items by overriding hooks of AbstractListView. These supply the cursor loader,
 * group column 4, the separator layout, row views and click handling. In search mode the intent's
 * data URI is queried as it is and the list id comes from its path; otherwise a topic URI is built
 * from the "ARGS" extra. Search opens the platform search dialog with a search URI for the current
 * list, and a row click opens the item details screen.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

public class CItemBaseListFragment extends AbstractListView implements UtilCursor.IItemsQuery{

    public final static String INTENT_ARGS = "ARGS";
    public static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;
    
    private String listId;
    private Context mContext;
    private String mEventTimeZone;


    public String getListId(){return listId; }
    public void setListId(String value){listId = value;}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);
		// mEventTimeZone remains null when no event config exists.
		Admin eventAdmin = CloudConfigFileManager.getEventConfig(mContext);
		if(eventAdmin != null){
			mEventTimeZone = eventAdmin.getTimeZone();
		}
	}

	@Override
    protected void onItemSelection(AbsListView l, View v, int position,
            long id) {
        startItemOnClickActivity(l, v, position, id);
    }
    
    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
    }

    /**
     * Binds the title from column 4 and the icon from columns 3 and 4. The description is chosen
     * the same way as in BaseItemsListFragment: columns 19 and 20 are start and end millis, column
     * 24 is the summary, and the view is hidden when neither exists.
     */
    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {            		
        
    	final TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);             
        ((TextView) view.findViewById(R.id.generic_list_item_text)).setText(cursor.getString(4));
        
        // Reset to visible because recycled rows may have been hidden.
        descTextView.setVisibility(View.VISIBLE);
        if(UtilCursor.hasTimigs(cursor)){
        	final Date endDate = new Date(cursor.getLong(20));				
    		final Date startDate = new Date(cursor.getLong(19));
			final boolean isInPast = DateUtils.isInPast(endDate);			
				
				if (!isInPast) {
					descTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
					descTextView.setText(DateUtils.getPeriod(startDate, endDate, mEventTimeZone));
				} else{
					descTextView.setText(DateUtils.getFriendlyTime(endDate)); 
					descTextView.setTextColor(getResources().getColor(R.color.text_color));
				}
				
        } else if (UtilCursor.hasSummary(cursor)) {
			final String summary = cursor.getString(24);
			descTextView.setTextColor(getResources().getColor(R.color.dark_text_color));
			descTextView.setText(summary);
		}else{
			descTextView.setVisibility(View.GONE);
        }
        
        CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
        final String imageUrl = cursor.getString(3); 
        imageView.setGenericData(imageUrl, cursor.getString(4));
    }

	@Override
	protected boolean getCanAdd() {
		boolean isBundledApp = StateManager.isBundledApp(getActivity());
		
		return isBundledApp && !CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
	}
	
	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		CursorLoader mCursorLoader;
		Uri itemsUri;
        if (!isSearch()) {
        	itemsUri = ItemTable.buildGetByTopicUri(getListId());        	
        	mCursorLoader = new CursorLoader(getActivity(), itemsUri, getProjections(), null, null, null);
        	
        } else {
        	itemsUri = getIntent().getData();
        	mCursorLoader = new CursorLoader(getActivity(), itemsUri, getProjections(), null, null, null);
        }        
        return mCursorLoader;
	}
	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only cursors from loader 1 are passed on and followed by notifyDataSetChanged; cursors
		// from any other loader id are ignored here.
		if(loader.getId()==1){
			super.onLoadFinished(loader, cursor);
			getAbstractAdapter().notifyDataSetChanged();
		}
		
	}
	
	@Override
	protected int getLoaderIndentifier(){
		return ITEM_LIST_FRAGMENT_IDENTIFIER;
	}
	
	@Override
    protected void getIntentArgs() {
        if (isSearch()) {
            final Uri businessUri = getIntent().getData();                  
            listId = businessUri.getPathSegments().get(2);

        } else {
            final String args = getIntent().getStringExtra(INTENT_ARGS);
            if(args == null){
            	Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
        		getActivity().finish();
            }
            listId = args;
        }

    }

    @Override
    protected boolean isSearch() {
        boolean result = false;

        if (getIntent() != null) {
            final Uri uri = getIntent().getData();
            if (uri != null) { result = ItemTable.isBusinessSearch(uri); }
        }
        
        return result;
    }

    @Override
    protected void goSearch() {
        final Bundle bundle = createSearchBundle();
        // Opens the search dialog with no initial query, no text selection, the bundle as app data
        // and no global search.
        getActivity().startSearch(null, false, bundle, false);
    }
    
    @Override
    protected int getGroupColumn() {
        return 4;
    }
    
    @Override
    protected int getHeaderLayout() {
        return R.layout.list_section_separator;
    }

    @Override
    protected void triggerDataSync() {
    }
    
    @Override
	protected boolean isRefreshButtonVisible(){return false;}
	
	@Override
	public String getViewTrackerConstant() { return "list";}
    
    @Override
	protected void trackFragmentView() {

		MetricBuilder.create().
									setMetricType("view").
									setIdentifier(getViewTrackerConstant()).
									addMetadata("ListId", listId).
									track();
	}
    
    /**
     * Column 1 of the row at position is the item id passed to the details intent.
     */
    protected void startItemOnClickActivity(AbsListView l, View v, int position, long id){
		String businessId = ((Cursor)getAbstractAdapter().getItem(position)).getString(1);
		Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId,mContext);
		startActivity(intent);
	}
    
    private String[] getProjections(){return UtilCursor.IItemsQuery.PROJECTION;}
    
    
	/**
	 * Builds the search URI with a null filter and stores it as a string under "URI" in the search
	 * app data.
	 */
	protected Bundle createSearchBundle() {
		Bundle bundle = new Bundle();
		Uri uri = ItemTable.buildSearchUri(listId, null);
		bundle.putString("URI", uri.toString());
		return bundle;
	}

}
