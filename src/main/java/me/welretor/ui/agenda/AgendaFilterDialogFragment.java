/*
 * Shows a dialog listing one list's filters under group-name headers, lets the user tick or untick
 * each filter, and saves the changes through the content provider. The list id comes from the
 * arguments set by createInstance. A cursor loader's result feeds both the adapter (headers plus
 * Filter rows) and a separate flat list of Filter objects. Each row toggle or Clear records the
 * affected Filter in a map keyed by id, so only changed filters are saved. Apply passes that map
 * to a background task that batch-updates the rows, notifies agenda observers, reports RESULT_OK
 * to the target fragment and then dismisses the dialog.
 */
package me.welretor.ui.agenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Filter;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class AgendaFilterDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = LogUtils.getTag(AgendaFilterDialogFragment.class);
	
	/**
	 * Because restartLoader is used with this id, each call replaces any earlier loader, so a
	 * recreated dialog always queries again.
	 */
	private static final int AGENDA_LIST_FILTER_DIALOG_LOADER_ID = 1;
	
	private static final String LIST_ID = "ListId";
	
	private ListView mListView;
	
	private String mListId;
	
	private boolean mClearAll = false;
	
	/**
	 * Rebuilt from every loaded cursor. These Filter objects are separate instances from the ones
	 * the adapter displays; Clear updates both sets.
	 */
	private List<Filter> mSessionFilterList = new ArrayList<Filter>();
	
	/**
	 * Keyed by filter id, so toggling one filter several times leaves a single entry holding the
	 * last logged instance. Only the entries in this map are written on Apply.
	 */
	private  Map<String, Filter> mChangedSessionFilterWrapperList = new HashMap<String, Filter>();
	
	/**
	 * Stores the list id in the fragment arguments, where onCreateDialog reads it back.
	 */
	public static AgendaFilterDialogFragment createInstance(String listId) {
		AgendaFilterDialogFragment agendaFilterDialogFragment = new AgendaFilterDialogFragment();
		Bundle b = new Bundle();
		b.putString(LIST_ID, listId);
		agendaFilterDialogFragment.setArguments(b);
		return agendaFilterDialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mListId = getArguments().getString(LIST_ID);
		if (mListId == null) {
			Toast.makeText(getActivity(),
					R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			dismiss();
		}
		View view = inflater.inflate(R.layout.agenda_filter, null);
		view.findViewById(R.id.agenda_filter_title_divider).setBackgroundColor(
				UIUtils.getPrimaryColor(getActivity()));
		mListView = (ListView) view.findViewById(R.id.agenda_filter_list);
		// Must follow the read of mListId, because onCreateLoader builds its URI from that field.
		getLoaderManager().restartLoader(AGENDA_LIST_FILTER_DIALOG_LOADER_ID,
				null, this);

		// A null listener is set here and the real one is attached in onStart through getButton,
		// which replaces the dialog's own handler so pressing Clear does not close the dialog.
		builder.setNegativeButton(R.string.clear, null);
		builder.setPositiveButton(R.string.apply,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						keepFilterState();
					}
				});
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		// Touches outside the dialog do not dismiss it, but the back key still cancels it without
		// saving anything.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		
		return dialog;
	}
	
	@Override  
	public void onStart() {
	    super.onStart(); 
	    
	    final AlertDialog dialog = (AlertDialog) getDialog();
	    
	    if (dialog != null) {
	        // getButton only returns the buttons once the dialog has been shown, which is why this
	        // lookup happens in onStart and not in onCreateDialog.
	        Button clearFilters = dialog.getButton(Dialog.BUTTON_NEGATIVE);
	        clearFilters.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// After the models are reset, invalidateViews redraws the rows so each
	        		// checkbox rereads isApplied and shows unticked.
	        		clearFilterAppliedState();
	        		mClearAll = true;
		            ((ListView) dialog.findViewById(R.id.agenda_filter_list)).invalidateViews();
	        	}
	        });
	    }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Sorts the SessionTrack group first, then by group name and filter name, ignoring case.
		// The adapter adds a header only when the group name changes, so it relies on each group's
		// rows being adjacent.
		return new CursorLoader(getActivity(), FilterTable.buildFilterByListID(mListId),
				UtilCursor.IFilterQuery.PROJECTION, null, null,
				"CASE WHEN filter_group_type = 'SessionTrack' THEN 0 ELSE 1 END, " 
				 + "filter_group_name" + " COLLATE NOCASE ASC,"
				 + "filter_name" + " COLLATE NOCASE ASC ");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Both the adapter and createFilterList walk the same cursor, and each one starts with
		// moveToFirst.
		AgendaFilterListAdapter adapter = new AgendaFilterListAdapter(getActivity(), cursor);
		mListView.setAdapter(adapter);
		createFilterList(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListView.setAdapter(null);
	}

	private void createFilterList(Cursor cursor){
		mSessionFilterList.clear();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Filter sessionFilterViewWrapper = new Filter(cursor);
				mSessionFilterList.add(sessionFilterViewWrapper);
				cursor.moveToNext();
			}
		}
	}
	
	/**
	 * Example: filter X is ticked and the user presses Clear, so the map holds X from this list
	 * with applied false. If the user then ticks X's row, the adapter's copy replaces that entry
	 * with applied true, and that value is what gets saved.
	 */
	private void clearFilterAppliedState() {
		for(Filter sessionFilterWrapper : mSessionFilterList) {
			sessionFilterWrapper.setApplied(false);
			logChange(sessionFilterWrapper);
		}
		AgendaFilterListAdapter adapter = (AgendaFilterListAdapter) mListView.getAdapter();
		if (adapter != null) {
			// Unticks the adapter's own copies as well, because the rows render from those objects
			// and not from mSessionFilterList.
			for (Object obj : adapter.mObjects) {
				if (obj instanceof Filter) {
					((Filter) obj).setApplied(false);
				}
			}
		}
	}
	
	private void logChange(Filter sessionFilter) {
		mChangedSessionFilterWrapperList.put(sessionFilter.getId(),sessionFilter);
	}
	private void keepFilterState() {
		new PersistSessionFilterTask().execute(mChangedSessionFilterWrapperList);
	}

	/**
	 * Flattens the cursor into one mixed list: String entries are group headers and Filter entries
	 * are selectable rows.
	 */
	private class AgendaFilterListAdapter extends ArrayAdapter<Object> {

		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_FILTER = 1;

		private Context mContext;
		private ArrayList<Object> mObjects;
		
		public AgendaFilterListAdapter(Context context, Cursor filterCursor) {
			// Passes 0 as the resource because getView is overridden. Counts and items come from
			// mObjects, not from ArrayAdapter's own storage.
			super(context, 0);
			mContext = context;
			mObjects = new ArrayList<Object>();
			createFilterList(filterCursor);
		}
		
		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			Object obj = mObjects.get(position);
			// A String entry means a header; anything else is treated as a Filter.
			return obj instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_FILTER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemViewType(position) == VIEW_TYPE_HEADER ? getHeaderView(
					position, convertView) : getFilterView(position, convertView);
		}

		/**
		 * Example: rows (Track,A), (Track,B), (Room,C) give ["Track", A, B, "Room", C]. Because
		 * the check ignores case, a following row whose group is "track" adds no new header.
		 * getFilterGroupName must not return null, since equalsIgnoreCase is called on it.
		 */
		private void createFilterList(Cursor cursor){
			String previousName = "";
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Filter sessionFilterWrapper = new Filter(cursor);
					final String groupName = sessionFilterWrapper.getFilterGroupName();
					if(!groupName.equalsIgnoreCase(previousName)) {
						mObjects.add(groupName);
						previousName = groupName;
					} 
					mObjects.add(sessionFilterWrapper);
					cursor.moveToNext();
				}
			}
		}
		private View getHeaderView(int position, View convertView) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.agenda_filter_header, null);
			}
			// The cast holds because getView sends only header positions here.
			String headerText = (String) mObjects.get(position);
			((TextView) view).setText(headerText);
			view.setClickable(false);
			return view;
		}

		/**
		 * A recycled row gets a new listener on every bind, so a click always changes the Filter
		 * now at this position.
		 */
		private View getFilterView(int position, final View convertView) {
			final Filter sessionFilter = (Filter) mObjects.get(position);
			View view = convertView;			
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.filter_item, null);
			}
			
			final View filterColorIndicator = view.findViewById(R.id.filter_item_colorcode);
			TextView filterName = (TextView) view.findViewById(R.id.filter_item_name);
			final CheckBox filterCheckBox = (CheckBox) view.findViewById(R.id.filter_item_switch);
			// Set from the model on every bind, so recycled rows never keep the previous item's
			// tick.
			filterCheckBox.setChecked(sessionFilter.isApplied());
			
			// A click anywhere on the row toggles the checkbox, copies its new state into the
			// Filter, and records the Filter for saving.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterCheckBox.toggle();
					if(filterCheckBox.isChecked())
						sessionFilter.setApplied(true);
					
					else
						sessionFilter.setApplied(false);
					logChange(sessionFilter);
				}
			});
			
			// A filter without a color gets an INVISIBLE indicator, which still keeps its layout
			// space, so the names stay aligned.
			if (sessionFilter.getColor() != null) {
				
				filterColorIndicator.setBackgroundColor(UIUtils
						.getCustomColor(sessionFilter.getColor(),
								android.R.color.transparent, mContext));
								
				filterColorIndicator.setVisibility(View.VISIBLE);
			}
		
			else
				filterColorIndicator.setVisibility(View.INVISIBLE);

			filterName.setText(sessionFilter.getName());

			return view;
		}
	}
	
	private class PersistSessionFilterTask extends AsyncTask<Map<String, Filter>, Void, Void> {

		@Override
		protected Void doInBackground(Map<String, Filter> ... params) {
			ContentResolver mContentResolver = WelreTorApplication.getInstance().getContentResolver();
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			Map<String, Filter> sessionFilters = params[0];
			if (sessionFilters != null) {
				//Generate a batch update that updates the filter item values here.
				for (Filter sessionFilterViewWrapper : sessionFilters.values()) {
						// One update per changed filter, aimed at the filter's URI and selected by
						// filter_id, which stores 1 when applied and 0 otherwise.
						batch.add(ContentProviderOperation
						.newUpdate(FilterTable.buildFilterById(sessionFilterViewWrapper
								.getId()))
						.withSelection("filter_id"+" "+ "= ?", new String[]{sessionFilterViewWrapper.getId()})
						.withValue("filer_is_applied",
								sessionFilterViewWrapper.isApplied() ? 1 : 0).build());
				}

				//Apply the batch update.
				try {
					mContentResolver.applyBatch(
							WelreTorApplication.getInstance().getResources()
									.getString(R.string.provider_authority),
							batch);
					// After the batch succeeds, observers of today's agenda URI and of the list's
					// filter-status URI are notified so they reload.
					mContentResolver.notifyChange(ItemTable
							.buildAgendaUri(mListId, new Date(), new Date()),
							null);
					mContentResolver.notifyChange(ItemTable
							.buildAgendaFilterStatusUri(mListId),
							null);
				} catch (RemoteException e) {
					// Failures are only logged; onPostExecute still runs and reports RESULT_OK.
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				} catch (Resources.NotFoundException e) {
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				} catch (OperationApplicationException e) {
					DDLog.e(TAG, e.getLocalizedMessage(), e);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Sends request code 100 to the target fragment, so the caller must have set one with
			// setTargetFragment before showing the dialog.
			getTargetFragment().onActivityResult(100, Activity.RESULT_OK, new Intent());
			dismiss();
		}
	}
}
