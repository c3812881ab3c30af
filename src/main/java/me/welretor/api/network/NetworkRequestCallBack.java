/*
 * Base listener that turns Volley errors and parsed ApiResponse objects into two hooks,
 * handleServerError and handleNoNetwork, plus the abstract handleResponse for successes. Both
 * hooks do nothing unless a subclass overrides them.
 */
package me.welretor.api.network;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

public abstract class NetworkRequestCallBack<T> implements Response.ErrorListener {

    protected abstract void handleResponse(ApiResponse<T> response);

    @Override
    public void onErrorResponse(VolleyError error) {

        if (error instanceof NoConnectionError) {
            // 1000: no connection error code
            handleNoNetwork(new ResponseException(error.getMessage(), 1000));
        } else if (error instanceof ResponseException) {
            // Reached when NetworkRequester.parseNetworkError parsed the error body, so a 404 with
            // a parseable body lands here and skips getOhShitFile below.
            handleServerError((ResponseException) error);
        } else {
            handleServerError(new ResponseException(error.getMessage()));

            if (error instanceof TimeoutError
                    || error instanceof ServerError
                    || (error.networkResponse != null && error.networkResponse.statusCode == 404)) {

                ServerApi.getOhShitFile();
            }
        }

    }

    protected void onResponse(ApiResponse<T> response) {
        // A parsed reply flagged unsuccessful goes to the error hook with its message and code,
        // and handleResponse is skipped.
        if (!response.isSuccess()) {
            handleServerError(new ResponseException(response.getMessage(), response.getErrorCode()));
            return;
        }

        handleResponse(response);
    }

    protected void handleServerError(ResponseException error) {

    }

    protected void handleNoNetwork(ResponseException error) {

    }
}
