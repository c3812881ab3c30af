/*
 * Network callback that reports request progress to an optional ResultReceiver as status codes. It
 * sends RUNNING when it is built, ERROR on a network or server failure, and FINISHED when the
 * caching step reports completion through onCacheComplete. A successful response goes to
 * cacheResult. Failures there, or ones reported by the caching step, are turned into the
 * server-error path. Every send is skipped when the receiver is null.
 */
package me.welretor.cache.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public abstract class EventDataNetworkRequestCallBack<T> extends NetworkRequestCallBack<T> implements CacheManager.CacheCompleteCallback {
    private static final String TAG = LogUtils
            .getTag(EventDataNetworkRequestCallBack.class);

    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;
    ResultReceiver mReceiver;

    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String EMPTY_LIST = "EMPTY_LIST";
    public static final String PAGE_END = "PAGE_END";

    public EventDataNetworkRequestCallBack(ResultReceiver receiver){
        mReceiver = receiver;
        if (mReceiver != null) {
            mReceiver.send(STATUS_RUNNING, Bundle.EMPTY);
        }
    }
    @Override
    protected void handleResponse(ApiResponse<T> response) {
        try {
            T responseValue = response.getValue();
            // An empty list response sends FINISHED with EMPTY_LIST set at once but still goes on
            // to cacheResult, so the receiver may later get a second FINISHED from
            // onCacheComplete.
            if (responseValue != null && responseValue instanceof List && ((List<?>) responseValue).isEmpty() && this.mReceiver != null) {
                Bundle emptyBundle = new Bundle();
                emptyBundle.putBoolean(EMPTY_LIST, true);
                mReceiver.send(STATUS_FINISHED, emptyBundle);
            }
            cacheResult(response);
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
            // Exceptions from getValue or cacheResult are sent as a server error built from the
            // message alone.
            handleServerError(new ResponseException(e.getMessage()));
        }
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TEXT, e.toString());
        // Code 1000 is how ReceiverImpl tells a missing network apart from server errors.
        bundle.putInt(ERROR_CODE, 1000);
        if (mReceiver != null) {
            mReceiver.send(STATUS_ERROR, bundle);
        }
    }

    @Override
    protected void handleServerError(ResponseException e) {
        DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(),e);
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_TEXT, e.getMessage());
        bundle.putInt(ERROR_CODE, e.getErrorCode());
        if (mReceiver != null) {
            mReceiver.send(STATUS_ERROR, bundle);
        }
    }

    @Override
    public void onCacheComplete() {
        handleRequestComplete();
    }

    @Override
    public void onCacheError(Exception e) {
        handleServerError(new ResponseException(e.getMessage()));
    }

    private void handleRequestComplete() {
        if (mReceiver != null) {
            mReceiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }

    protected abstract void cacheResult(ApiResponse<T> response);

}
