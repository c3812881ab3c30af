/*
 * Builds a logout confirmation prompt; the caller creates and shows it through the inherited
 * Builder methods. Confirming ends the current metrics session, updates the application's
 * logged-out state, asks the server to log out with the stored push registration id, then starts a
 * new metrics session. Cancelling does nothing.
 */
package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;

public class LogoutAlertDialog extends AlertDialog.Builder {

	private MetricSessionHandler mMetricSessionHandler;

	public LogoutAlertDialog(final Activity activity) {
		super(activity);

		mMetricSessionHandler = MetricSessionHandler.getInstance(activity.getApplicationContext());

		setTitle(R.string.settings_logout);
		setMessage(R.string.settings_logout_confirm_message);
		setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Ending the session with true and starting a new one after the logout call gives
				// later metrics a fresh session.
				mMetricSessionHandler.endSession(true);
				callLogoutApi(activity);
				mMetricSessionHandler.startSession();
			}
		}).setNegativeButton(R.string.settings_logout_confirm_no, null);
	}

	private void callLogoutApi(final Activity activity) {
		// The push registration id is sent so the server can identify this device in the logout
		// request.
		final String deviceId = StateManager.getPushRegistrationId(activity);
		logout();
		ServerApi.logout(deviceId, new NetworkRequestProgressDialogCallback<Boolean>(getContext(), R.string.logging_out) {
			@Override
			public void onResult(final ApiResponse<Boolean> result) {
				// Success and error both finish the activity with RESULT_OK, so the caller sees
				// the same result whatever the server answers.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}

			@Override
			public void onError(final ResponseException responseException) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
	}

	private void logout() {
		final WelreTorApplication application = WelreTorApplication.getInstance();
		application.setLoggedOut(false);

	}
}
