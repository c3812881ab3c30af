/*
 * HurlStack that signs each request with OAuth before it is sent. performRequest records the
 * current NetworkRequester's ApiRequest and HTTP verb in fields, and HurlStack then calls
 * createConnection, which reads them, so the two must run in that order for the same request. Both
 * methods are synchronized on the stack, so concurrent dispatchers cannot interleave.
 * createConnection signs a throwaway connection to learn the signature and parameters, then opens
 * the real connection through OkHttp on a URL that carries them in its query string.
 */
package me.welretor.api.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;

public class OAuthStack extends HurlStack {

    private final OkUrlFactory mOkUrlFactory;
    private OAuthConsumer mOAuthConsumer;
    private ApiRequest mApiRequest;
    private final String mBundleId;
    private final String mBundleSecrete;
    private String requestString;

    public OAuthStack(String bundleId, String bundleSecrete) {
        mOkUrlFactory = new OkUrlFactory(new OkHttpClient());
        mBundleId = bundleId;
        mBundleSecrete = bundleSecrete;
    }

    @Override
    public synchronized HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        // Every request sent through this stack must be a NetworkRequester, or this cast throws
        // ClassCastException.
        NetworkRequester networkRequest = (NetworkRequester) request;
        mApiRequest = networkRequest.getApiRequest();

        if (request.getMethod() == Request.Method.POST) {
            requestString = "POST";
        } else if (request.getMethod() == Request.Method.GET) {
            requestString = "GET";
        } else if (request.getMethod() == Request.Method.DELETE) {
            requestString = "DELETE";
        } else if (request.getMethod() == Request.Method.PUT) {
            requestString = "PUT";
        }

        return super.performRequest(request, additionalHeaders);
    }

    @Override
    protected synchronized HttpURLConnection createConnection(URL url) throws IOException {

        // A new consumer is built for each connection, using the request's own signing method and
        // the bundle credentials.
        mOAuthConsumer = new OAuthConsumerFactory(mApiRequest.signingMethod, mBundleId, mBundleSecrete).create();

        // Add additional query parameters
        String urlString = url.toString() + "&authbypasstoken=true&isbundlecredentials=1";

        String applicationId = EventConfigManager.getInstance(WelreTorApplication.getInstance()).getEventConfig().getId();
        if (StringUtils.isNotBlank(applicationId)) {
            urlString += "&applicationid=" + applicationId;
        }

        try {
            // Collects the final query string: the signature first, then every signed parameter.
            final StringBuilder signatureBuilder = new StringBuilder("?");

            mOAuthConsumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy() {

                @Override
                public String writeSignature(String signature, HttpRequest request, HttpParameters requestParameters) {
                    try {
                        // The signature is URL-encoded and captured here while the default
                        // strategy still writes its Authorization header.
                        signatureBuilder.append("oauth_signature=").append(URLEncoder.encode(signature, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        CrashReportUtils.reportException(e);
                        throw new RuntimeException(e);
                    }

                    return super.writeSignature(signature, request, requestParameters);
                }
            });

            // Opened only to be signed. It is never returned; the request actually sent uses the
            // OkHttp connection below.
            HttpURLConnection postReq = (HttpURLConnection) new URL(urlString).openConnection();
            postReq.setRequestMethod(requestString);
            postReq.setRequestProperty("Accept", "application/json");
            postReq.setDoOutput(true);

            // retrieve req params and build query string
            mOAuthConsumer.sign(postReq);
            // Filled by sign above; each entry is appended as &key=value.
            HttpParameters reqParms = mOAuthConsumer.getRequestParameters();
            if (reqParms != null) {
                for (String key : reqParms.keySet()) {
                    signatureBuilder.append("&");
                    signatureBuilder.append(reqParms.getAsQueryString(key));
                }
            }

            // Everything after ? in the original URL is dropped, so those values reach the server
            // only through the appended parameters. For example, base?a=1 becomes
            // base?oauth_signature=S followed by &key=value for each parameter the consumer
            // returns.
            String folderUrl = url.toString().split("\\?")[0];
            String fullUrl = folderUrl + signatureBuilder.toString();
            HttpURLConnection connection = mOkUrlFactory.open(new URL(fullUrl));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod(requestString);
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            DDLog.d("DD", " signed url " + connection.getURL().toString());

            return connection;
        } catch (OAuthExpectationFailedException oaefe) {
            oaefe.printStackTrace();
        } catch (OAuthCommunicationException oce) {
            oce.printStackTrace();
        } catch (OAuthMessageSignerException omse) {
            omse.printStackTrace();
        }

        // Reached when any of the three OAuth exceptions is caught; the stack trace is printed and
        // HurlStack receives null.
        return null;
    }
}
