package me.welretor.api.model.v2.services;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls that are not about the event's data: interest in the app, the analytics metrics, the server's status
 * notice (read after the server failed or timed out), and a server-made error for checking error handling.
 */
public class UtilitiesService extends BaseService {

    private static final String TAG = Utils.getLoggerTag(UtilitiesService.class);

    public static final String INTEREST_URL = "utilities/interest";
    public static final String METRICS_URL = "utilities/metrics";
    public static final String STATUS_URL = "utilities/status";
    /**
     * The %d placeholder takes the error code passed to simulateError.
     */
    public static final String SIMULATE_ERROR_URL = "utilities/simulateerror?errorcode=%d";

    /** The status notice last shown, so that a notice is shown once however many calls fail. */
    private static String sLastStatusNotice;

    /** POST utilities/interest {} -> true: the user wants to hear about the app for their own event */
    public void declareInterest(NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(INTEREST_URL))
                .setBody("{}")
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /** POST utilities/metrics with one metric (a JSON object made by MetricBuilder) -> true */
    public void syncMetric(final String metric) {
        // Nothing is reported back to the caller. Success, refusal and a missing network are only
        // logged, and the metric is not retried.
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_POST)
                .setUrl(createApiV2Url(METRICS_URL))
                .setBody(metric)
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(new NetworkRequestCallBack<Boolean>() {
                    @Override
                    protected void handleResponse(ApiResponse<Boolean> response) {
                        DDLog.d(TAG, "Metric sent");
                    }

                    @Override
                    protected void handleServerError(ResponseException error) {
                        // The whole metric body is logged so that a refused metric can be matched
                        // to what was sent.
                        DDLog.e(TAG, "Metric refused: " + metric, error);
                    }

                    @Override
                    protected void handleNoNetwork(ResponseException error) {
                        DDLog.e(TAG, "No network to send the metric", error);
                    }
                })
                .build()
                .execute();
    }

    /**
     * GET utilities/status -> [notice, ...]: the notices the server's operators publish while the service is degraded
     * (an empty list when all is well). The first notice is shown to the user, once.
     */
    public void getOhShitFile() {
        new ApiRequestBuilder<List<String>>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(createApiV2Url(STATUS_URL))
                .setParser(new BaseJsonParser<List<String>>() {
                    @Override
                    public ApiResponse<List<String>> parse(InputStream response) throws ResponseException {
                        // An explicit TypeToken is needed because List<String> loses its element
                        // type at runtime, so Gson could not otherwise build the envelope's Value.
                        return parseJSONv2(response, new TypeToken<ApiResponse<List<String>>>() {
                        }.getType());
                    }
                })
                .setNetworkRequestCallBack(new NetworkRequestCallBack<List<String>>() {
                    @Override
                    protected void handleResponse(ApiResponse<List<String>> response) {
                        showStatusNotice(response.getValue());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The status itself could not be read: nothing more to tell, and no new status request.
                        DDLog.e(TAG, "Server status unavailable", error);
                    }
                })
                .build()
                .execute();
    }

    /**
     * GET utilities/simulateerror?errorcode={code} -> IsSuccess false with that ErrorCode
     */
    public void simulateError(int errorCode, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
        new ApiRequestBuilder<Boolean>()
                .setMethod(ApiRequestBuilder.METHOD_GET)
                .setUrl(createApiV2Url(SIMULATE_ERROR_URL, errorCode))
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(networkRequestCallBack)
                .build()
                .execute();
    }

    /**
     * Only the first non-blank notice counts, and it is shown only if it differs from the last one
     * shown. A list with no non-blank notice means all is well and clears the memory. A null value
     * leaves the memory as it is.
     */
    private static void showStatusNotice(List<String> notices) {
        if (notices == null) {
            return;
        }
        for (String notice : notices) {
            if (StringUtils.isNotBlank(notice)) {
                if (!notice.equals(sLastStatusNotice)) {
                    sLastStatusNotice = notice;
                    Context context = WelreTorApplication.getInstance();
                    Toast.makeText(context, notice, Toast.LENGTH_LONG).show();
                }
                // Returns after the first non-blank notice even when it was not shown. Later
                // notices are never shown, and the memory is not cleared.
                return;
            }
        }
        // For example, ["A"] shows A, a second ["A"] shows nothing, [] clears the memory, and a
        // later ["A"] shows A again.
        sLastStatusNotice = null;
    }
}
