/*
 * Runs a Twitter or Facebook OAuth sign-in inside a WebView and returns the outcome to the hosting
 * activity as a result intent. onCreate turns the arguments into an intent whose MODE extra picks
 * the flow. onCreateView builds both OAuth clients from application settings, sets up the WebView
 * and loads the chosen authorize page. The WebView client watches for the callback URL or, for
 * Twitter in PIN mode, scrapes the page HTML through a JavaScript bridge. processResult then
 * exchanges the URL or PIN for tokens and sends them to the server.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.Facebook;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class WebOAuthFragment extends BaseFragment {

    /**
     * Keys shared with the caller: MODE selects the flow and is echoed back, and the other keys
     * carry the result values.
     */
    public static final String INTENT_ARG_MODE = "MODE";
    public static final String INTENT_RESULT_TOKEN = "TOKEN";
    public static final String INTENT_RESULT_SECRET = "SECRET";
    public static final String INTENT_RESULT_USER = "USER";
    public static final String INTENT_RESULT_USER_ID = "USER_ID";
    public static final int MODE_TWITTER = 1;
    public static final int MODE_FACEBOOK = 2;
    private static final String TAG = LogUtils.getTag(WebOAuthFragment.class);
    private int mode;
    private Facebook facebook;
    private Twitter twitter;
    private Intent intent;
    /**
     * Set in onCreateView. Every result and error path uses it, so none of them may run before the
     * view is created.
     */
    private FragmentActivity fActivity;
    private WebView webView;

    /**
     * Page script calls this through the HTMLOUT bridge with the authorize page's markup, on a
     * WebView background thread rather than the UI thread. The PIN taken from the markup then goes
     * through the same path as a callback URL.
     */
    @JavascriptInterface
    public void processTwitterPinCode(String html) {
        try {
            String pincode = twitter.retrievePinCode(html);
            processResult(pincode);
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, e.getMessage(), e);
            onError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The mode is read from this intent only later, in onCreateView, so it has to be built
        // here first.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fActivity = getActivity();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.web_oauth, container, false);
        WelreTorApplication app = (WelreTorApplication) fActivity.getApplication();
        twitter = new Twitter(app.getTwitterConsumerKey(), app.getTwitterConsumerSecret(), app.getTwitterRequestUrl(), app.getTwitterAccessUrl(),
                app.getTwitterAuthorizeUrl(), app.getTwitterCallbackUrl());
        facebook = new Facebook(app.getFacebookAuthorizeUrl(), app.getFacebookAppId(), app.getFacebookCallbackUrl(), app.getFacebookConsumerKey(),
                app.getFacebookConsumerSecret());
        webView = (WebView) root.findViewById(R.id.webOAuthView);
        // JavaScript must be enabled for the PIN scraping script. The fragment itself is
        // registered as HTMLOUT so that script can reach processTwitterPinCode.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.addJavascriptInterface(this, "HTMLOUT");

        // A missing or unknown mode, which defaults to -1, cancels and closes the activity without
        // loading any page.
        mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);
        if (mode == MODE_TWITTER) {
            launchOAuthTwitter();
        } else if (mode == MODE_FACEBOOK) {
            launchOAuthFacebook();
        } else {
            fActivity.setResult(Activity.RESULT_CANCELED);
            fActivity.finish();
        }
        return root;
    }

    protected void launchOAuthFacebook() {
        try {
            String authUrl = facebook.getAuthorizeUrl();
            webView.loadUrl(authUrl);
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    protected void launchOAuthTwitter() {
        try {
            // getRequestToken takes the activity and returns the authorize URL to load.
            String authUrl = twitter.getRequestToken(getActivity());
            webView.loadUrl(authUrl);
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    /**
     * The argument is a callback URL for Facebook and for Twitter in callback mode, or the bare
     * PIN for Twitter in PIN mode.
     */
    @JavascriptInterface
    protected void processResult(String url) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_ARG_MODE, mode);

        if (mode == MODE_FACEBOOK) {
            try {
                Uri.parse(url);
                // For Facebook the token and user id come from the callback URL. Once the server
                // update returns the user, a RESULT_OK intent is set carrying the user, the token
                // and the user id.
                facebook.retrieveAccessToken(url);
                String token = facebook.getAccessToken();
                String userId = facebook.getId();

                OAuthTokenRequest request = new OAuthTokenRequest();
                request.setToken(token);
                request.setFacebookUserId(userId);
                facebook.updateToken(fActivity, OAuthPartner.FACEBOOK, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        Intent intent = new Intent();
                        intent.putExtra(INTENT_ARG_MODE, mode);
                        intent.putExtra(INTENT_RESULT_USER, user);
                        intent.putExtra(INTENT_RESULT_TOKEN, token);
                        intent.putExtra(INTENT_RESULT_USER_ID, userId);
                        fActivity.setResult(Activity.RESULT_OK, intent);
                        fActivity.finish();
                    }
                });

            } catch (Exception e) {
                CrashReportUtils.reportException(e);
                onError(e);
            }
        } else if (mode == MODE_TWITTER) {
            String verifier = null;
            // In callback mode the verifier is read from the callback URL's query parameter whose
            // name the client supplies; otherwise the incoming string is already the PIN.
            if (twitter.isInCallbackMode()) {
                Uri uri = Uri.parse(url);
                verifier = uri.getQueryParameter(twitter.getVerifierQueryParameter());
            } else {
                verifier = url;
            }
            try {
                twitter.retrieveAccessToken(verifier);
                String token = twitter.getToken();
                String secret = twitter.getTokenSecret();
                // Token, secret and screen name are sent to the server. The callback returns them
                // with the updated user, with the screen name stored under USER_ID.
                String screenName = twitter.getScreenName();

                OAuthTokenRequest request = new OAuthTokenRequest();
                request.setToken(token);
                request.setTokenSecret(secret);
                request.setTwitterUserName(screenName);
                twitter.updateToken(fActivity, OAuthPartner.TWITTER, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        Intent intent = new Intent();
                        intent.putExtra(INTENT_ARG_MODE, mode);
                        intent.putExtra(INTENT_RESULT_USER, user);
                        intent.putExtra(INTENT_RESULT_TOKEN, token);
                        intent.putExtra(INTENT_RESULT_SECRET, secret);
                        intent.putExtra(INTENT_RESULT_USER_ID, screenName);
                        fActivity.setResult(Activity.RESULT_OK, intent);
                        fActivity.finish();
                    }
                });

            } catch (Exception e) {
                CrashReportUtils.reportException(e);
                onError(e);
            }
        } else {
            // An unknown mode yields RESULT_CANCELED.
            fActivity.setResult(Activity.RESULT_CANCELED);
        }
        fActivity.finish();
    }

    /**
     * Shared failure path for launching and for result handling: it logs, marks the result
     * cancelled and closes the activity.
     */
    protected void onError(Exception e) {
        DDLog.e(TAG, e.getMessage(), e);
        fActivity.setResult(Activity.RESULT_CANCELED);
        fActivity.finish();
    }

    private Intent getIntent() {
        return intent;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            // Matching runs on every resource load, not only on page navigations, so the callback
            // is caught even when it is requested as a sub-resource.
            if (url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url)) {
                processResult(url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs only in PIN mode and only when the finished page is the authorize URL, compared
            // ignoring case; the page's HTML is then passed back wrapped in head tags.
            if (!twitter.isInCallbackMode()) {
                if (url.compareToIgnoreCase(twitter.getAuthorizeUrl()) == 0) {
                    webView.loadUrl("javascript:window.HTMLOUT.processTwitterPinCode('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, so the whole flow stays under this
            // client's callbacks.
            webView.loadUrl(url);
            return true;
        }
    }
}
