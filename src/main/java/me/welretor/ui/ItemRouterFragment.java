/*
 * Picks which detail screen to show for an item whose kind is not known up front. The item id,
 * activity id and micro-app flag arrive through the arguments and are read in onCreate. On resume,
 * if mListType is null, a loader queries the item's type from ItemTable. The result is posted to a
 * main-looper Handler, which maps the ordinal back to a ListType and replaces R.id.root_container
 * with the matching detail fragment. If mListType is non-null, resume launches directly without
 * querying.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;
import me.welretor.ui.agenda.details.SessionDetailsFragment;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;
import me.welretor.ui.speaker.details.SpeakerDetailsFragment;
import me.welretor.util.DDLog;

public class ItemRouterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Serves both as the loader id and as the Handler message code, so the handler reacts only to
	 * list-type results.
	 */
	private static final int LIST_TYPE_LOADER_ID = 130;
	private ListType mListType=null;
	private String mItemId;
	private String mActivityId;
	private Context mContext;
	private boolean isMicroApp = false;


    /**
     * Defaults the micro-app flag to false.
     */
    public static ItemRouterFragment createInstance(String id,String activityId){
    	return ItemRouterFragment.createInstance(id,activityId,false);
    }

	/**
	 * The keys ARGS, ARGS2 and activity_id must match the ones onCreate reads back.
	 */
	public static ItemRouterFragment createInstance(String id,String activityId, boolean isMicroapp) {
		ItemRouterFragment itemRouterFragment= new ItemRouterFragment();
		Bundle b = new Bundle();
		b.putString("ARGS", id);
		b.putBoolean("ARGS2", isMicroapp);
		b.putString("activity_id", activityId);
		itemRouterFragment.setArguments(b);
		return itemRouterFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString("ARGS");
        mActivityId = getArguments().getString("activity_id");
        isMicroApp = getArguments().getBoolean("ARGS2", false);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// With no known type, the query is restarted, so each resume re-reads the type from the
		// table.
		if(mListType==null){
			getLoaderManager().restartLoader(LIST_TYPE_LOADER_ID, null, this);
		}else{
			launchFragment(mListType);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Projects only the type column for this item's URI. A cursor with no rows makes
		// onLoadFinished do nothing, so no fragment is launched.
		return new CursorLoader(mContext,ItemTable.buildGetItemListTypeUri(mItemId), new String[]{"type"},null,null,null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(data!=null){
			if(data.moveToFirst()){
				// Stops when the fragment no longer belongs to a live activity, because
				// launchFragment needs getActivity() and the fragment manager.
				if (getActivity() == null || getActivity().isFinishing() || isDetached()){
					return;
				}
				int type;
				// If the read fails, the type falls back to REGULAR, which routes to
				// ItemsDetailsTabFragment.
				try{
					type = data.getInt(data.getColumnIndex("type"));

				}catch(Exception e){
					DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
					type = ListType.REGULAR.ordinal();
				}
				// The transaction is deferred through the Handler because the support
				// FragmentManager rejects transactions committed inside onLoadFinished.
				Message msg = new Message();
				msg.what = LIST_TYPE_LOADER_ID;
				msg.arg1 = type;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == LIST_TYPE_LOADER_ID){
				int ordinal = msg.arg1;
				// Reverses the ordinal sent in arg1, so stored type values are treated as ListType
				// ordinals.
				ListType listType = ListType.values()[ordinal];
				launchFragment(listType);
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		mItemId = null;
		mActivityId =null;
	}
	
	private void launchFragment(ListType listType){
		Fragment f=null;
        switch (listType) {
			case AGENDA:
				f = SessionDetailsFragment.createInstance(mItemId,mActivityId);
				break;
			case SPEAKERS:
				f= SpeakerDetailsFragment.createInstance(mItemId,mActivityId);
				break;
			case EXHIBITORS:
				// Exhibitor details swap the activity's whole layout for one without a toolbar
				// before the replace below, so that layout must also contain R.id.root_container.
				getActivity().setContentView(R.layout.base_container_no_toolbar);
				f = ExhibitorDetailsFragment.createInstance(mItemId);
				break;           
			case REGULAR:
			// REGULAR and FILE share the tabbed view, which receives listType to tell them apart.
			case FILE:
                f = ItemsDetailsTabFragment.createInstance(mItemId,mActivityId,listType,isMicroApp);
                break;
            default:
                break;
        }
		// Any other type leaves f null, and nothing is shown.
		if(f != null)
			getFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.root_container, f).commit();
	}
}
