/*
 * Shows polls as a list of cards, filled by a PollViewModelLoader and refreshed by a server
 * request for global polls. onAttach stores the context, and onCreate sets the GLOBAL query
 * options and the sync listener. onActivityCreated then builds the adapter, restarts the loader
 * and starts a server request. Loader results go to the adapter. The refresh menu item repeats the
 * server request, and PollServiceListener turns the activity's refresh indicator off when the
 * request succeeds or fails.
 */
package me.welretor.ui.poll;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.ServerApi;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.SyncStatusUpdaterFragment;

public class PollListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<PollViewModelList> {
   private Context mContext;
   private PollListAdapter mPollListAdapter;
   protected SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;
   /**
    * Read by onCreateLoader each time a loader is built, so options set after that only take
    * effect once the loader is restarted.
    */
   private PollViewModelLoader.PollQueryOptions mPollQueryOptions;
   
   /**
    * Passing this id to restartLoader replaces any loader already registered under it.
    */
   private static final int GLOBAL_POLL_LOADER_ID = 1502;
   
   public PollViewModelLoader.PollQueryOptions getPollQueryOptions() {
      return mPollQueryOptions;
   }

   public void setPollQueryOptions(PollViewModelLoader.PollQueryOptions mPollQueryOptions) {
      this.mPollQueryOptions = mPollQueryOptions;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // No poll id or item id is given, because createPollDataUri uses the global poll URI for
      // GLOBAL and checks no ids.
      setPollQueryOptions(new PollViewModelLoader.PollQueryOptions(PollViewModelLoader.PollQueryType.GLOBAL, null, null));
      setHasOptionsMenu(true);
      
      //Setup the handler for the service result
      mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
      // The listener only switches the refresh indicator off; the list rows still come from the
      // loader.
      mSyncStatusUpdaterFragment.setCallback(new PollServiceListener());
   }

   @Override
   public String getViewTrackerConstant() {
      return "polls";
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Kept for the adapter and the loader, which are created later in onActivityCreated and
      // onCreateLoader.
      mContext = activity;
   }
   
   public void triggerDataSync() {
      // The loader's content observer on the poll URI reloads the list when the stored poll data
      // changes; this call only starts the request.
      ServerApi.getGlobalPolls(mSyncStatusUpdaterFragment.getReceiver());

      // Show the refresh indicator until the sync callback reports back
      ((BaseFragmentActivity)getActivity()).updateRefreshStatus(true);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
   }
   
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.refresh_menu_items, menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      if(item.getItemId() == R.id.menu_refresh) {
         triggerDataSync();
         handled = true;
      }
      else {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      // The adapter must exist before the loader is restarted, because onLoadFinished writes into
      // it.
      mPollListAdapter = new PollListAdapter(mContext, R.layout.poll_card_item);
      getAbsListView().setAdapter(mPollListAdapter);

      // restartLoader drops any earlier loader and builds a new one with the current query
      // options.
      getLoaderManager().restartLoader(GLOBAL_POLL_LOADER_ID, null, this);
      
      // Requested after the loader starts, so stored polls can appear while the server request
      // runs.
      triggerDataSync();
   }

   @Override
   public Loader<PollViewModelList> onCreateLoader(int id,
         Bundle args) {
      return new PollViewModelLoader(mContext, getPollQueryOptions());
   }

   @Override
   public void onLoadFinished(Loader<PollViewModelList> loader,
         PollViewModelList data) {
      // A load can finish after the fragment is detached, when the adapter and activity are no
      // longer usable.
      if(!isAdded()) {
         return;
      }

      // ERROR and NOT_FOUND leave the adapter's current rows in place. A query with zero rows
      // gives NOT_FOUND, so it does not clear the list.
      if(data != null && data.getStatus() != PollViewModelList.ERROR && data.getStatus() != PollViewModelList.NOT_FOUND) {
         mPollListAdapter.setData(data.getPolls());
      }
   }

   @Override
   public void onLoaderReset(Loader<PollViewModelList> loader) {
      // Drops the rows so the adapter holds no data from the reset loader.
      mPollListAdapter.setData(null);
   }

   @Override
   public int getViewIdToInflate() {
      return R.layout.poll_list;
   }
   
   /**
    * onRunning does nothing, because triggerDataSync already turned the indicator on.
    */
   private class PollServiceListener implements SyncStatusUpdaterFragment.OnFinishedCallback {
      @Override
      public void onRunning() {
         // We handle the UI of updating/notifying the user that it's syncing in the fragment.
      }

      @Override
      public void onSuccess(Bundle resultData) {
         // The callback may arrive after detach, when getActivity() would return null.
         if(isAdded()) {
            ((BaseFragmentActivity)getActivity()).updateRefreshStatus(false);
         }
      }

      @Override
      public void onError(Bundle resultData) {
         if(isAdded()) {
            ((BaseFragmentActivity)getActivity()).updateRefreshStatus(false);
         }
      }
   }
}
