/*
 * Wraps AsyncTask so a subclass supplies only doTask, run in the background, and
 * onAsynTaskComplete, run with the result afterwards. While the task runs it shows either the
 * given loading view or, with the message constructor, a ProgressDialog, and hides it on
 * completion or cancellation.
 */
package me.welretor.action;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import me.welretor.R;

public abstract class AsyncTasker<T> extends AsyncTask<String, Integer, T> {
	
	private ProgressDialog dialog;
	private Context mContext;
	private String message;
	private View mLoadView;
	private boolean showDialog;
	
	
	/**
	 * With a loading view no dialog is created and showDialog stays false, so only the view is
	 * toggled.
	 */
	public AsyncTasker(Context activityContext, View loadingView){
		mContext = activityContext;
		mLoadView = loadingView;
	}

	public AsyncTasker(Context activityContext, String msg){
		mContext = activityContext;
		message = msg;
		// Called from the constructor, so a subclass override runs before the subclass's own
		// fields are initialized; returning false means no dialog is created or shown.
		showDialog = getShowDialog();
		if(showDialog){
			dialog = new ProgressDialog(mContext);
		}
	}
	
	
	public boolean getShowDialog(){
		return true;
	}
	@Override
	protected void onPreExecute() {
		if(mLoadView != null){
			mLoadView.setVisibility(View.VISIBLE);
		}else if (showDialog){
			dialog.setMessage(message);
			dialog.show();
		}
		super.onPreExecute();
	}
	

	@Override
	protected T doInBackground(String... params) {
		return this.doTask(params);
	}
	
	@Override
	protected void onCancelled() {
		if(mLoadView != null){
			mLoadView.setVisibility(View.GONE);
		}else if(dialog!=null){
			dialog.dismiss();
		}
		// A cancelled task always shows this toast, and onPostExecute, hence onAsynTaskComplete,
		// is not called.
		Toast.makeText(mContext, R.string.unable_to_get_data, Toast.LENGTH_LONG).show();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(T result) {
		if(mLoadView != null){
			mLoadView.setVisibility(View.GONE);
		}else if(dialog!=null){
			dialog.dismiss();
		}
		
		this.onAsynTaskComplete(result);
	}
	
	abstract public T doTask(String... params);
	abstract public void onAsynTaskComplete(T result);
}
