/*
 * Loads the showups behind a content URI off the main thread and keeps them cached between starts
 * of the loader. onStartLoading delivers the cache at once and starts a new query when there is
 * none or the content changed. onForceLoad runs an AsyncTask whose result, back on the main
 * thread, replaces the cache, re-registers a content observer on the URI and is delivered. onReset
 * drops the cache and observer and sets a flag so later task results are discarded.
 */
package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.Showup;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

public class ShowupLoader extends Loader<List<Showup>>
{
	/**
	 * Last delivered list; null until a load succeeds and again after reset.
	 */
	private List<Showup> mShowUps;
	private final Uri mRequestedUri;
	private boolean mIsDestroyed;
	private ForceLoadContentObserver mObserver;
	public ShowupLoader(Context context, Uri showupUri)
	{
		super(context);
		mRequestedUri = showupUri;	
	}
	@Override
	protected void onStartLoading() 
	{
		if (mShowUps != null) 
		{
			//If the data already exists, just return it again
			deliverResult(mShowUps);
		}
		// takeContentChanged is true when the observer saw a change while the loader was stopped,
		// so the cached list is delivered first and then reloaded.
		if (takeContentChanged() || mShowUps == null) 
		{
			forceLoad();
		}
	}
	@Override
	@SuppressLint("NewApi")
	protected void onForceLoad() 
	{
		super.onForceLoad();
		LoadShowUpTask task = new LoadShowUpTask();
		task.execute();
	}
	@Override
	protected void onReset() 
	{	
		unRegisterObserver();
		mShowUps = null;
		mIsDestroyed = true;
	}
	
	private void unRegisterObserver()
	{
		if(mObserver!=null)
		{
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	private final class LoadShowUpTask extends AsyncTask<Void, Void, List<Showup>>
	{
		@Override
		protected List<Showup> doInBackground(Void... params) 
		{
			
			Cursor cursor = getContext().getContentResolver().query(mRequestedUri,
	                UtilCursor.IShowupQuery.PROJECTION,null, null,null);
			if(cursor==null)
			{
				DDLog.e("DD","cursor is null. No showups");
				// onPostExecute ignores a null result, so the previous list stays cached.
				return null;
			}
			try
			{
				List<Showup> showups = new ArrayList<>();
				while (cursor.moveToNext()) 
				{			
					
					final Showup showup = new Showup(cursor);	
					showups.add(showup);
				}
				return showups;
			}
			catch(Exception e)
			{
				// A failure on any row discards the whole list; the cursor is still closed in
				// finally.
				DDLog.e("DD", e.getMessage(),e);
				return null;
			}
			finally
			{
				cursor.close();
			}
		
		}
		
		/** {@inheritDoc} */
		@Override 
		protected void onPostExecute(List<Showup> showups)
		{
			// The observer is removed before the checks, so a reset loader or a failed query ends
			// with no observer registered.
			unRegisterObserver();
			
			if(mIsDestroyed)
			{
				return;
			}

			if(showups==null)
			{
				return;
			}
			mShowUps = showups;
			//Set the observer again on the results
			//Watch for content changed to fire
			if (mObserver == null) 
			{
				mObserver = new ForceLoadContentObserver();
			}
			
            // Passing true also watches URIs below this one; a change fires the observer, which
            // asks the loader to load again.
            getContext().getContentResolver().registerContentObserver(mRequestedUri, true, mObserver);

            //Finally, deliver the event 
			deliverResult(mShowUps);
		}
		
	}

}
