/*
 * Collects a request's parts through chained setters, each of which stores one value and returns
 * the same builder. build() checks those values, fixes the signing token, and makes an immutable
 * ApiRequest. Nothing is sent until execute() is called on that result. One builder can be reused:
 * build() leaves its fields as they are, so each call yields a new request from the current
 * settings.
 */
package me.welretor.api.impl.base;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * Builds an {@link ApiRequest}:
 * {@code new ApiRequestBuilder<T>().setMethod(1).setUrl(url).setBody(json).setParser(p).setNetworkRequestCallBack(cb).build().execute()}.
 * <p>
 * Defaults: GET, a JSON body, and the token of the event's user when one is signed in to an event, else the
 * global account's token.
 */
public class ApiRequestBuilder<T> {

    /**
     * build() rejects any method outside 0..3, so these four constants are the only accepted
     * values.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_PUT = 2;
    public static final int METHOD_DELETE = 3;

    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    public static final String CONTENT_TYPE_JPEG = "image/jpeg";

    /** The body types the API takes. */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONTENT_TYPE_JSON, CONTENT_TYPE_JPEG})
    public @interface ContentType {
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private int method = METHOD_GET;
    private String url;
    private byte[] body;
    private String contentType = CONTENT_TYPE_JSON;
    private BaseParser parser;
    private NetworkRequestCallBack<T> networkRequestCallBack;
    /**
     * Null means no choice was made; build() then fills it from the sign-in state at that moment.
     */
    private SigningMethod signingMethod;

    /**
     * @param method 0 GET, 1 POST, 2 PUT, 3 DELETE (Volley's Request.Method)
     */
    public ApiRequestBuilder<T> setMethod(int method) {
        this.method = method;
        return this;
    }

    public ApiRequestBuilder<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    /** A text body, sent as UTF-8. */
    public ApiRequestBuilder<T> setBody(String body) {
        // A null string clears any earlier body instead of sending zero bytes.
        this.body = body == null ? null : body.getBytes(UTF_8);
        return this;
    }

    public ApiRequestBuilder<T> setBody(byte[] body) {
        // The array itself is kept, not a copy, so changing it before the request is sent changes
        // what is sent.
        this.body = body;
        return this;
    }

    public ApiRequestBuilder<T> setContentType(@ContentType String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * The parser of the answer: a {@code BaseJsonParser} or a {@code BaseSupplementalJsonParser}.
     */
    public ApiRequestBuilder<T> setParser(BaseParser parser) {
        this.parser = parser;
        return this;
    }

    public ApiRequestBuilder<T> setNetworkRequestCallBack(NetworkRequestCallBack<T> networkRequestCallBack) {
        this.networkRequestCallBack = networkRequestCallBack;
        return this;
    }

    public ApiRequestBuilder<T> setSigningMethod(SigningMethod signingMethod) {
        this.signingMethod = signingMethod;
        return this;
    }

    public ApiRequest<T> build() {
        // The URL is checked first so that the later error messages can include it.
        if (url == null) {
            throw new IllegalStateException("An API request needs a URL");
        }
        if (parser == null) {
            throw new IllegalStateException("An API request needs a parser: " + url);
        }
        // For example, setMethod(4) passes every setter but fails here.
        if (method < METHOD_GET || method > METHOD_DELETE) {
            throw new IllegalStateException("Unknown request method " + method + ": " + url);
        }
        SigningMethod signing = signingMethod;
        // The token is chosen when the request is built, not when it is sent, so a request built
        // before event sign-in keeps the global token.
        if (signing == null) {
            signing = StateManager.isLoggedIn(WelreTorApplication.getInstance())
                    ? SigningMethod.USER_PASSWORD_TOKEN
                    : SigningMethod.GLOBAL_USER_PASSWORD_TOKEN;
        }
        // The callback is not checked, so a request with no listener is allowed.
        return new ApiRequest<T>(method, url, body, contentType, parser, networkRequestCallBack, signing);
    }
}
