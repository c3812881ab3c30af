package me.welretor.ui.poll;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import me.welretor.db.tables.PollTable;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Caches the last result, watches the poll URI chosen by the query options, and reloads when that
 * URI changes.
 */
public class PollViewModelLoader extends AsyncTaskLoader<PollViewModelList> {
   private static final String TAG     = LogUtils.getTag(PollViewModelLoader.class);
   private PollQueryOptions mPollQueryOptions;
   private PollViewModelList mPollViewModelList;
   private PollViewModelContentObserver mObserver;

   public PollViewModelLoader(Context context, PollQueryOptions pollQueryOptions) {
      super(context);
      mPollQueryOptions = pollQueryOptions;
   }

   @Override
   public PollViewModelList loadInBackground() {
      // Every exception becomes an ERROR result, including a blank id rejected by
      // createPollDataUri, so this method never throws.
      PollViewModelList result = null;
      try {
         ContentResolver resolver = getContext().getContentResolver();
         result = loadPollViewModel(resolver);
      }
      catch(Exception ex) {
         DDLog.e(TAG, ex.getMessage(), ex);
         result = new PollViewModelList(PollViewModelList.ERROR);
      }
      return result;
   }

   /* Runs on the UI thread */
   @Override
   public void deliverResult(PollViewModelList data) {
      if (isReset() && data != null) {
         // An async query came in while the loader is reset.  We
         // don't need the result.
         return;
      }
      
      // Cached even while stopped, so onStartLoading can redeliver it without a new query.
      mPollViewModelList = data;

      if (isStarted()) {
         // If the Loader is currently started, we can immediately
         // deliver its results.
         super.deliverResult(data);
      }
   }

   /**
    * Handles a request to start the Loader.
    */
   @Override
   protected void onStartLoading() {
      if (mPollViewModelList != null) {
         // If we currently have a result available, deliver it
         // immediately.
         deliverResult(mPollViewModelList);
      }

      // Registered once and kept until onReset. Passing false means only changes to this exact URI
      // are observed, not its descendants.
      if (mObserver == null) {
         mObserver = new PollViewModelContentObserver(this);
         getContext().getContentResolver().registerContentObserver(createPollDataUri(), false, mObserver);
      }

      // takeContentChanged also clears the flag that onContentChanged set while the loader was
      // stopped.
      if (takeContentChanged() || mPollViewModelList == null) {
         // If the data has changed since the last time it was loaded
         // or is not currently available, start a load.
         forceLoad();
      }
   }

   /**
    * Handles a request to stop the Loader.
    */
   @Override
   protected void onStopLoading() {
      // Attempt to cancel the current load task if possible.
      cancelLoad();
   }

   /**
    * Handles a request to completely reset the Loader.
    */
   @Override
   protected void onReset() {
      super.onReset();

      // Ensure the loader is stopped
      onStopLoading();

      // Clearing the cache and the observer makes the next start register again and run a fresh
      // load.
      if (mPollViewModelList != null) {
         mPollViewModelList = null;
      }

      if (mObserver != null) {
         getContext().getContentResolver().unregisterContentObserver(mObserver);
         mObserver = null;
      }
   }
   
   private PollViewModelList loadPollViewModel(ContentResolver resolver) {
      Cursor pollRowCursor = resolver.query(createPollDataUri(), PollViewModelList.PollQuery.PROJECTION, null, null, null);
      PollViewModelList pollViewModel;
      if(pollRowCursor == null) {
         pollViewModel = new PollViewModelList(PollViewModelList.NOT_FOUND);
      }
      else {
         try {
            // false here means the query returned zero rows.
            if(!pollRowCursor.moveToFirst()) {
               pollViewModel = new PollViewModelList(PollViewModelList.NOT_FOUND);
            }
            else {
               pollViewModel = new PollViewModelList(pollRowCursor);
            }
         }
         catch (Exception ex) {
            DDLog.e(TAG, ex.getMessage(), ex);
            pollViewModel = new PollViewModelList(PollViewModelList.ERROR);
         }
         finally {
            // Rows are copied into Poll objects before this point, so the result never holds the
            // closed cursor.
            pollRowCursor.close();
         }
      }
      
      return pollViewModel;
   }
   
   /**
    * ITEM needs a non-blank itemId and SINGLE_POLL a non-blank pollId, otherwise this throws. It
    * is also called from onStartLoading, outside the catch in loadInBackground. Any other type
    * falls back to the global URI.
    */
   private Uri createPollDataUri() {
      PollQueryType pollQueryType = mPollQueryOptions.pollQueryType;
      
      Uri pollUri;
      switch(pollQueryType) {
         case ITEM:
            String itemId = mPollQueryOptions.itemId;
            if(StringUtils.isBlank(itemId)) {
               throw new IllegalArgumentException("Item Poll Query needs a valid itemId");
            }
            pollUri = PollTable.buildPollForItemIdUri(itemId);
            break;
         case SINGLE_POLL:
            String pollId = mPollQueryOptions.pollId;
            if(StringUtils.isBlank(pollId)) {
               throw new IllegalArgumentException("Single Poll Query needs a valid poll Id");
            }
            pollUri = PollTable.buildPollForId(pollId);
            break;
         case GLOBAL:
         default:
            pollUri = PollTable.GLOBAL_POLL_URI;
      }

      return pollUri;
     
   }
   
   private static class PollViewModelContentObserver extends ContentObserver {
      PollViewModelLoader mPollViewModelLoader;

      public PollViewModelContentObserver(PollViewModelLoader pollViewModelLoader) {
         // The Handler binds to the thread that creates the observer, which is the thread running
         // onStartLoading, so onChange is posted back to that thread.
         super(new Handler());
         mPollViewModelLoader = pollViewModelLoader;
      }

      @Override
      public void onChange(boolean selfChange) {
         super.onChange(selfChange);

         //tell the higher level loader we are ready to load
         mPollViewModelLoader.onContentChanged();
      }
   }
   
   /**
    * The type of poll query.
    */
   public static enum PollQueryType {
      GLOBAL, ITEM, SINGLE_POLL
   }
   
   /**
    * The PollViewModelLoader can have optional poll query parameters - based on the way the poll is loaded.
    */
   public static class PollQueryOptions {
      /**
       * pollId is read only for SINGLE_POLL and itemId only for ITEM. Either may be null for the
       * other types.
       */
      protected PollQueryType pollQueryType;
      protected String pollId;
      protected String itemId;
      
      public PollQueryOptions(PollQueryType pollQueryType, String pollId, String itemId) {
         super();
         this.pollQueryType = pollQueryType;
         this.pollId = pollId;
         this.itemId = itemId;
      }
   }
}
