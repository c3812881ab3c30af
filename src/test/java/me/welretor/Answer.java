/*
 * A test callback that stores either the API response or the error from a server failure or a lost
 * network. It lets a test block until one of them arrives.
 */
package me.welretor;

import android.os.Looper;

import java.time.Duration;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;

import static org.robolectric.Shadows.shadowOf;

/** A callback that keeps what the API layer answers, and waits for it. */
public class Answer<T> extends NetworkRequestCallBack<T> {

    public ApiResponse<T> response;
    public ResponseException error;

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        this.response = response;
    }

    @Override
    protected void handleServerError(ResponseException error) {
        this.error = error;
    }

    @Override
    protected void handleNoNetwork(ResponseException error) {
        this.error = error;
    }

    public Answer<T> await() throws InterruptedException {
        // Polls up to 500 times, each round running 10 ms of main-looper time and sleeping 20 ms
        // of real time. It gives up after about 10 s and returns even with no answer.
        for (int i = 0; i < 500 && response == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        return this;
    }

    public T value() {
        // After a timeout, error is null as well, so the AssertionError has no cause.
        if (response == null) {
            throw new AssertionError("no answer", error);
        }
        return response.getValue();
    }
}
