/*
 * Runs a subclass's callApi off the main thread and delivers its result or ResponseException back
 * through onCallback or onError on the thread that called doCall. doCall may first show a progress
 * dialog, then starts a CallerThread whose Handler is bound to the calling thread's Looper, so
 * doCall must run on a Looper thread such as the UI thread. The thread's isRunning flag, guarded
 * by its monitor, decides whether a result is still posted. Pressing back on the dialog clears it,
 * so a pending result is dropped and onUserCancelation runs instead.
 */
package me.welretor.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import me.welretor.api.services.ResponseException;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

public abstract class ApiCaller<T> {
	private static final boolean DEBUG = false;

	private Context context;
	private ProgressDialog dialog;
	private String actionName;
	private String beforeMessage;
	private String afterMessage;
    private ApiCaller<T>.CallerThread thread;
    private ApiErrorHandler apiErrorHandler;

    public ApiCaller(Context context, String actionName, int beforeMessageId, int afterMessageId){
    	this.context = context;
    	this.actionName = actionName;
    	// A message id of 0 means no message: a null beforeMessage skips the progress dialog and a
    	// null afterMessage skips the success toast.
    	beforeMessage = beforeMessageId == 0 ? null : context.getString(beforeMessageId);
    	afterMessage = afterMessageId == 0 ? null : context.getString(afterMessageId);
        // Casts the context to Activity, so this constructor needs an Activity; the other
        // constructors leave the handler null and onError creates it on first use.
        this.apiErrorHandler = new ApiErrorHandler((Activity)context);
    }

    public ApiCaller(Context context, String actionName, int beforeMessageId, int afterMessageId,
            boolean isRefreshItem) {
        this.context = context;
        this.actionName = actionName;
        beforeMessage = beforeMessageId == 0 ? null : context.getString(beforeMessageId);
        afterMessage = afterMessageId == 0 ? null : context.getString(afterMessageId);
    }

    public ApiCaller(Context context, String actionName){
    	// Delegates with id 0, so calls made through this constructor show no progress dialog and
    	// no success toast.
    	this(context, actionName, 0);
    }

    public ApiCaller(Context context, String actionName, int beforeMessageId){
    	this.context = context;
    	this.actionName = actionName;
    	beforeMessage = beforeMessageId == 0 ? null : context.getString(beforeMessageId);
    }

	public ApiCaller(Context context, String actionName, String beforeMessage, String afterMessage) {
        this.context = context;
        this.actionName = actionName;
        this.beforeMessage = beforeMessage;
        this.afterMessage = afterMessage;
	}

	public ProgressDialog getDialog() {
        return dialog;
    }

	public void setDialog(ProgressDialog dialog, boolean isCancellable) {
	    this.dialog = dialog;
	    this.dialog.setCancelable(isCancellable);
        this.dialog.setCanceledOnTouchOutside(isCancellable);
	}

	public Context getContext() {
		return context;
	}

	public void doCall(Object... args) {
		if(context instanceof BaseNavigationDrawerFragmentActivity){
			((BaseNavigationDrawerFragmentActivity)context).hideNetworkErrorFrame();
		}
		// The dialog needs a live Activity window, so it is skipped for a non-Activity context or
		// for an Activity that is finishing.
		if (beforeMessage != null && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			this.setDialog(ProgressDialog.show(context, "", beforeMessage, true), isDialogCancellable());
			getDialog().setOnKeyListener(
					new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(keyCode == KeyEvent.KEYCODE_BACK){
								thread.terminate();
								try {
									dialog.dismiss();
								} catch (Exception e) {
									CrashReportUtils.reportException(e);
								}
								onUserCancelation();
							}
							// Returning true consumes every key, so only back has an effect while
							// the dialog is up.
							return true;
						}
					});
		}
		// A new thread is made per call; the field keeps only the latest one, which is the one the
		// back-key listener terminates.
		thread = new CallerThread(args);
		thread.start();
	}

    /**
     * The value is passed to setDialog, which applies it to both setCancelable and
     * setCanceledOnTouchOutside of the dialog shown by doCall.
     */
    protected boolean isDialogCancellable() {
        return true;
    }

	protected void onUserCancelation() {
	    if (getDialog() != null) {
	        getDialog().dismiss();
        }
	}

	protected abstract T callApi(Object... args) throws ResponseException;

	protected void onCallback(T result, Object... args) {
		if (afterMessage != null) {
			Toast.makeText(context, afterMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the caller's thread through the posted runnable; the handler is created lazily here
	 * because only the first constructor sets it, and this also requires the context to be an
	 * Activity.
	 */
	protected void onError(ResponseException e) {
		if (apiErrorHandler == null) {
			apiErrorHandler = new ApiErrorHandler((Activity) context);
		}
		apiErrorHandler.onError(e);
	}

	protected class CallerThread extends Thread {
		private Object[] args;
		private Handler handler = new Handler();
		private boolean isRunning = false;

		public CallerThread(Object... args) {
			// Copies the argument array so changes the caller makes to it after doCall do not
			// reach callApi.
			this.args = args.clone();
		}

		public synchronized void terminate() {
			terminateImpl();
		}

		@Override
		public void run() {
			// Set when the thread starts, so the callback methods post the outcome unless
			// terminate has run first.
			isRunning = true;
			try {
				T result = callApi(args);

				onCallCallback(result, args);
			} catch (ResponseException e) {
				CrashReportUtils.reportException(e);
				DDLog.w(this.getClass().getName(), "Handling " + actionName + " error " + e.getMessage());
				onCallError(e);
			} finally {
				terminateImpl();
			}
		}

		private synchronized void terminateImpl() {
			isRunning = false;
			interrupt();
		}

		/**
		 * Synchronized with terminate, so checking isRunning and posting happen as one step: a
		 * back press either lands first and the result is dropped, or lands after the post and the
		 * runnable still runs.
		 */
		protected synchronized void onCallCallback(final T result, final Object... args) {
			if (isRunning) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getDialog() != null) {
							try {
								getDialog().dismiss();
							} catch (Exception e) {
								CrashReportUtils.reportException(e);
					            DDLog.d(getClass().getName(), "Error dismissing dialog!", e);
							}
						}
						ApiCaller.this.onCallback(result, args);
					}
				});
			}
		}

		protected synchronized void onCallError(final ResponseException e) {
			if (isRunning) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getDialog() != null) {
							try {
								getDialog().dismiss();
							} catch(Exception e) {
								CrashReportUtils.reportException(e);
							}
						}
						ApiCaller.this.onError(e);
					}
				});
			}
		}
	}
}
