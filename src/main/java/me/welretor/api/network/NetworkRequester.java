/*
 * Volley request that carries an ApiRequest. It takes the method, URL, body and content type from
 * that request, parses replies and error bodies with the request's baseJsonParser into an
 * ApiResponse or a ResponseException, and delivers results to the ApiRequest's callback. That
 * callback also receives errors, because it is Volley's error listener. Successful replies are
 * also scanned for a backoff header that registers the URL path with the application's do-not-call
 * manager.
 */
package me.welretor.api.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class NetworkRequester extends Request<ApiResponse> {

    public static final String X_DDAPI_VERSION = "x-ddapi-version";
    public static final String X_DDAPI_BACKOFF = "X-DDAPI-Backoff";
    public static final int TIME_OUT = 50000;

    private ApiRequest mApiRequest;

    public NetworkRequester(ApiRequest apiRequest) {
        // The callback is Volley's error listener, so failures go to its onErrorResponse while
        // successes come through deliverResponse.
        super(apiRequest.method, apiRequest.url, apiRequest.networkRequestCallBack);

        // Uses a 50,000 ms initial timeout with Volley's default retry count and backoff
        // multiplier.
        setRetryPolicy(new DefaultRetryPolicy(
                TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Replies bypass the queue's disk cache.
        setShouldCache(false);
        mApiRequest = apiRequest;
    }

    public ApiRequest getApiRequest() { return mApiRequest; }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mApiRequest.body;
    }

    @Override
    protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            InputStream data = new ByteArrayInputStream(response.data);
            // Headers are checked only after parsing succeeds. A parser exception becomes a
            // ParseError, which NetworkRequestCallBack routes to handleServerError.
            result = Response.success(mApiRequest.baseJsonParser.parse(data), HttpHeaderParser.parseCacheHeaders(response));
            // parseHeaders catches its own exceptions, so a bad backoff header cannot turn this
            // success into an error.
            parseHeaders(response);

        } catch (Exception e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null && networkResponse.data != null) {
            InputStream data = new ByteArrayInputStream(networkResponse.data);
            try {
                ApiResponse response = mApiRequest.baseJsonParser.parse(data);
                // A parseable error body replaces Volley's error with its message and code; if
                // parsing fails, the original error is returned unchanged.
                error = new ResponseException(response.getMessage(), response.getErrorCode());
            } catch (Exception e) {
                // network error
            }
        }

        return error;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put(X_DDAPI_VERSION, Utils.getAppVersion(WelreTorApplication.getInstance()));
        return params;
    }

    @Override
    @ApiRequestBuilder.ContentType
    public String getBodyContentType() {
        return mApiRequest.contentType;
    }

    @Override
    protected void deliverResponse(ApiResponse response) {
        if (mApiRequest.networkRequestCallBack != null) {
            // Reaches onResponse, which still checks isSuccess before calling handleResponse.
            mApiRequest.networkRequestCallBack.onResponse(response);
        }
    }

    private void parseHeaders(NetworkResponse response) {
        Map<String, String> headers = response.headers;

        if (headers != null) {
            try {
                String backOffHeader = response.headers.get(X_DDAPI_BACKOFF);
                if (StringUtils.isNotEmpty(backOffHeader)) {
                    // The header value is a millisecond count; a non-numeric value throws and is
                    // logged by the catch below.
                    long backOffMilliseconds = Long.parseLong(backOffHeader);

                    int index = mApiRequest.url.indexOf("?");

                    if (index != -1) {

                        int startPathIndex = StringUtils.ordinalIndexOf(mApiRequest.url, "/", 4);

                        if (startPathIndex != -1) {
                            String path = mApiRequest.url.substring(startPathIndex + 1, index);
                            WelreTorApplication.getInstance()
                                    .getApiDoNotCallManager()
                                    .addDoNotCall(path, backOffMilliseconds);
                        }
                    }
                }
            } catch (Exception e) {
                DDLog.e(e.getMessage());
            }
        }
    }
}
