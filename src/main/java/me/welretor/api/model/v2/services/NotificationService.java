package me.welretor.api.model.v2.services;


import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * The user's notifications on the server: marking them read, so that other devices and the next user dump agree
 * with what the user has seen. The local list is updated by the caller; failures are only logged.
 */
public class NotificationService extends BaseService {

    /**
     * Nothing reaches the caller: every outcome below only writes to the log.
     */
    private static final String TAG = Utils.getLoggerTag(NotificationService.class);

    public static final String READ_ALL_URL = "notifications/read";
    public static final String READ_ONE_URL = "notifications/%s/read";

    /** POST notifications/read {} -> true: every notification of the user is read */
    public void markAllNotificationsRead() {
        // The second argument is only a label for the log line.
        post(createApiV2Url(READ_ALL_URL), "all notifications");
    }

    /** POST notifications/{notificationId}/read {} -> true */
    public void markNotificationRead(String notificationId) {
        // The raw id goes in the log label; only the URL gets the encoded one.
        post(createApiV2Url(READ_ONE_URL, UserV2Service.encode(notificationId)), "notification " + notificationId);
    }

    /**
     * No callback parameter: the caller has already updated the local list and learns nothing of
     * the result. A failed call is not retried, so the server stays behind until marked again.
     */
    private void post(String url, final String what) {
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(url)
                .setBody("{}")
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(new NetworkRequestCallBack<Boolean>() {
                    @Override
                    protected void handleResponse(ApiResponse<Boolean> response) {
                        DDLog.d(TAG, "Marked read: " + what);
                    }

                    @Override
                    protected void handleServerError(ResponseException error) {
                        DDLog.e(TAG, "Could not mark read: " + what, error);
                    }

                    @Override
                    protected void handleNoNetwork(ResponseException error) {
                        DDLog.e(TAG, "No network to mark read: " + what, error);
                    }
                })
                .build()
                .execute();
    }
}
