package me.welretor.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers the device for push notifications: GCM gives a registration id for the app's sender
 * ({@code gcm.sender.id} in the settings), which is kept in {@link StateManager} and sent to the server for the
 * signed-in user (pushRegistration).
 */
public final class GcmUtils {

    private static final String TAG = Utils.getLoggerTag(GcmUtils.class);
    /**
     * This is the request code the activity receives in onActivityResult after the user acts on
     * the error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GcmUtils() {
    }

    /**
     * @return true when Google Play services can deliver pushes; otherwise shows the error dialog and answers false
     */
    public static boolean checkPlayServices(Activity activity) {
        // An activity is needed here so the error dialog can be shown over it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST);
            DDLog.i(TAG, "Google Play services unavailable: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Gets a registration id from GCM off the main thread, keeps it, and sends it to the server.
     */
    public static void registerInBackground(final GoogleCloudMessaging gcm) {
        // The context is taken before the task runs, so onPostExecute uses the application context
        // rather than one tied to a screen.
        final Context context = WelreTorApplication.getInstance();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String senderId = WelreTorApplication.getInstance().getGcmSenderId();
                if (StringUtils.isBlank(senderId)) {
                    DDLog.w(TAG, "No GCM sender id in the settings: push registration skipped");
                    return null;
                }
                try {
                    // register() does blocking network I/O, hence doInBackground. On failure the
                    // error is reported and null is returned, so nothing is kept or sent.
                    return gcm.register(senderId);
                } catch (IOException e) {
                    CrashReportUtils.reportException(e);
                    DDLog.e(TAG, "GCM registration failed: " + e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // This runs on the main thread. The id is kept before the server call so that a
                // refusal can clear it again.
                if (StringUtils.isNotBlank(registrationId)) {
                    StateManager.keepPushRegistrationId(context, registrationId);
                    sendRegistrationIdToServer(registrationId);
                }
            }
        }.execute();
    }

    private static void sendRegistrationIdToServer(final String registrationId) {
        ServerApi.pushRegistration(registrationId, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                // The Boolean in the response is not read; any success response counts.
                DDLog.i(TAG, "Push registration stored on the server");
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // forget the id so that the next event selection registers again
                StateManager.keepPushRegistrationId(WelreTorApplication.getInstance(), null);
                DDLog.e(TAG, "Push registration refused: " + error.getMessage());
            }

            @Override
            protected void handleNoNetwork(ResponseException error) {
                // No network is treated the same as a refusal: the id is cleared so a later
                // registration tries again.
                StateManager.keepPushRegistrationId(WelreTorApplication.getInstance(), null);
                DDLog.e(TAG, "Push registration not sent: no network");
            }
        });
    }
}
