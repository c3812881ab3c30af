package me.welretor.api.services;

import com.android.volley.VolleyError;

/**
 * An API call that failed: the server answered with {@code IsSuccess=false} (its {@code Message} and
 * {@code ErrorCode}), or the request could not be made or read. It travels through Volley as a
 * {@link VolleyError}, so {@code NetworkRequester.parseNetworkError} can hand it to the callbacks as is.
 * <p>
 * Error codes the app acts on: 1000 no connection, 1401 wrong password, 1404 password needed,
 * 1405 no access, 316 email already taken, 115/117/1400 signed out, 2000 profile required, 2001 guest.
 */
public class ResponseException extends VolleyError {

    /**
     * A fixed id keeps the serialized form stable, since VolleyError is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /** The code of an error that did not come from the server's envelope. */
    public static final int UNKNOWN_ERROR_CODE = 0;

    private final int errorCode;

    /**
     * Errors made without a code get 0, which is none of the codes the app acts on.
     */
    public ResponseException(String message) {
        this(message, UNKNOWN_ERROR_CODE);
    }

    public ResponseException(String message, int errorCode) {
        // The server's Message becomes getMessage().
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // The code is included so that logs show which error occurred.
        return "ResponseException{errorCode=" + errorCode + ", message=" + getMessage() + "}";
    }
}
