/*
 * Shows a blocking ProgressDialog as soon as it is constructed and closes it when any result or
 * error arrives, then hands off to the subclass's onResult or onError. A success may add an
 * optional toast, server errors may also go to ApiErrorHandler, and a missing connection always
 * gets a toast. Because the dialog opens in the constructor, the callback must be created on the
 * UI thread with a context that can show dialogs.
 */
package me.welretor.api.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.action.ApiErrorHandler;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

public abstract class NetworkRequestProgressDialogCallback<T> extends NetworkRequestCallBack<T> {

    private Context context;
    private String beforeMessage;
    private String afterMessage;
    private ProgressDialog dialog;
    private boolean showErrorToast = true;

    public NetworkRequestProgressDialogCallback(Context context, int beforeMessageResourceId) {

        this.context = context;
        // A resource id of 0 means no message, so the dialog shows without text.
        this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);

        showDialog();
    }

    public NetworkRequestProgressDialogCallback(Context context, int beforeMessageResourceId, int afterMessageResourceId) {
        this.context = context;
        this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
        // Only this constructor sets afterMessage, so the two-argument form never shows a success
        // toast.
        this.afterMessage = afterMessageResourceId == 0 ? null : context.getString(afterMessageResourceId);
        showDialog();
    }

    public void setShowErrorToast(boolean showErrorToast) {
        this.showErrorToast = showErrorToast;
    }

    public void setDialog(ProgressDialog dialog, boolean isCancellable) {
        this.dialog = dialog;
        // Cancellability covers both the back button and touches outside the dialog.
        this.dialog.setCancelable(isCancellable);
        this.dialog.setCanceledOnTouchOutside(isCancellable);
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    public abstract void onResult(ApiResponse<T> response);
    public abstract void onError(ResponseException exception);

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        dissmissDialog();
        showSuccessToast();
        onResult(response);
    }

    @Override
    protected void handleServerError(ResponseException error) {
        dissmissDialog();
        onError(error);

        // ApiErrorHandler needs an Activity, so with a plain Context or after
        // setShowErrorToast(false) only onError runs.
        if (context instanceof Activity && showErrorToast) {
            ApiErrorHandler apiErrorHandler = new ApiErrorHandler((Activity) context);
            apiErrorHandler.onError(error);
        }
    }

    @Override
    protected void handleNoNetwork(ResponseException error) {
        dissmissDialog();
        super.handleNoNetwork(error);
        onError(error);
        // This toast ignores showErrorToast.
        Toast.makeText(context, R.string.no_network_connection_found_, Toast.LENGTH_SHORT)
                .show();
    }

    private void showDialog() {
        // The dialog is always non-cancellable and indeterminate, with an empty title.
        setDialog(ProgressDialog.show(context, "", beforeMessage, true), false);
    }

    private void dissmissDialog() {
        if (getDialog() != null) {
            try {
                getDialog().dismiss();
            } catch (Exception e) {
                CrashReportUtils.reportException(e);
                DDLog.d(this.getClass().getName(), "Error dismissing dialog!", e);
            }
        }
    }

    private void showSuccessToast() {
        if (afterMessage != null) {
            Toast.makeText(context, afterMessage, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
