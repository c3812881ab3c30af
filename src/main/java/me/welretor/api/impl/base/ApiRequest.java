package me.welretor.api.impl.base;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.network.EventQueueManager;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.NetworkRequester;

/**
 * One call of the event API, made with an {@link ApiRequestBuilder}. {@link #execute()} puts it on the app's Volley
 * queue ({@link EventQueueManager}) as a {@link NetworkRequester}, which signs it ({@code OAuthStack}), parses the
 * answer with {@link #baseJsonParser} and hands it to {@link #networkRequestCallBack}.
 *
 * @param <T> the type of the answer's Value once parsed
 */
public class ApiRequest<T> {

    /** The Volley method: 0 GET, 1 POST, 2 PUT, 3 DELETE. */
    public final int method;
    /** The full URL, before signing. */
    public final String url;
    /** The request body, or null. */
    public final byte[] body;
    public final String contentType;
    public final BaseParser baseJsonParser;
    /** Told of the answer or the error; null when nobody waits for it. */
    public final NetworkRequestCallBack<T> networkRequestCallBack;
    public final SigningMethod signingMethod;

    @Inject
    EventQueueManager mEventQueueManager;

    /**
     * Package-private so requests come only from ApiRequestBuilder.build(), which checks the URL,
     * parser and method and fills in the signing method.
     */
    ApiRequest(int method, String url, byte[] body, String contentType, BaseParser parser,
               NetworkRequestCallBack<T> networkRequestCallBack, SigningMethod signingMethod) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.baseJsonParser = parser;
        this.networkRequestCallBack = networkRequestCallBack;
        this.signingMethod = signingMethod;
    }

    /**
     * Queues the request; the answer arrives on the main thread through the callback.
     */
    public void execute() {
        // Requests are made with new, so the queue manager is injected lazily on the first
        // execute().
        if (mEventQueueManager == null) {
            WelreTorApplication.getInstance().getObjectGraph().inject(this);
        }
        mEventQueueManager.addToRequestQueue(new NetworkRequester(this), null);
    }

    @Override
    public String toString() {
        // The body and callback are left out, so large or binary bodies never reach logs.
        return "ApiRequest{method=" + method + ", url=" + url + ", signingMethod=" + signingMethod + "}";
    }
}
