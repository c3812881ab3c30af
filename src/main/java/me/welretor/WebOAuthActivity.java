/*
 * Runs a sign-in flow inside a WebView for one of five modes passed as an intent extra, then hands
 * the outcome back to the caller through setResult and finish. onCreate builds the Twitter,
 * Facebook and LinkedIn helpers from application settings, clears cookies and loads the start URL
 * for the mode. The nested WebViewClient watches page and resource loads. Callback URLs go to
 * processResult, while pin-code and SSO pages are read by injecting JavaScript that calls back
 * into processTwitterPinCode or processSSOData through the HTMLOUT bridge. processResult exchanges
 * the verifier for tokens, sends them to the server through updateToken, and puts the returned
 * user and tokens in the result intent. Failures routed to onError end with RESULT_CANCELED.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.LinkedInResponse;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.AccessToken;
import me.welretor.social.Facebook;
import me.welretor.social.LinkedIn;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Callers start this through createIntent and, on RESULT_OK, read the extras keyed by the
 * INTENT_RESULT_* constants; the mode is echoed back under INTENT_ARG_MODE so one result handler
 * can tell the flows apart.
 */
@SuppressLint("Registered")
public class WebOAuthActivity extends ActionBarActivity
{
    private static final String TAG = WebOAuthActivity.class.getSimpleName();
    /**
     * Read in onCreate with a default of -1, so an intent without this extra falls to the branch
     * that cancels at once.
     */
    public static final String INTENT_ARG_MODE = "MODE";
    /**
     * Only these five values are dispatched in onCreate; any other int cancels the activity.
     */
    public static final int MODE_TWITTER = 1;
    public static final int MODE_FACEBOOK = 2;
    public static final int MODE_LINKEDIN = 3;
    public static final int MODE_SSO = 4;
    public static final int MODE_ADD_EVENT = 5;

    /**
     * USER is set by the Facebook, Twitter and LinkedIn flows. USER_ID holds the Facebook id or
     * the Twitter screen name. SECRET is set for Twitter and LinkedIn. USER_EMAIL and
     * GLOBAL_USER_ID come only from the SSO flow.
     */
    public static final String INTENT_RESULT_USER = "USER";
    public static final String INTENT_RESULT_USER_ID = "USER_ID";
    public static final String INTENT_RESULT_USER_EMAIL = "USER_EMAIL";
    public static final String INTENT_RESULT_SECRET= "SECRET";
    public static final String INTENT_RESULT_TOKEN= "TOKEN";
    public static final String INTENT_RESULT_GLOBAL_USER_ID = "GLOBAL_USER_ID";

    private WebView webView;
    /**
     * Set once in onCreate and read later by processResult and processSSOData to pick the branch
     * and to echo it in the result.
     */
    private int mode;
    /**
     * All three helpers are built in onCreate for every mode, including SSO and add-event, because
     * the web client's callback checks dereference them on every load.
     */
    private LinkedIn linkedIn;
    private Twitter twitter;
    private Facebook facebook;
    /**
     * Shown while a page loads and hidden when it finishes, in step with the WebView being made
     * invisible and visible again.
     */
    private View mLoadingSpinner;

    public static Intent createIntent(Context context, @ModeTypes int mode)
    {
        Intent intent = new Intent(context, WebOAuthActivity.class);
        intent.putExtra(INTENT_ARG_MODE, mode);
        return intent;
    }
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_oauth);

        mLoadingSpinner = findViewById(R.id.loading_spinner);

        // The cast assumes the manifest declares WelreTorApplication as the application class; the
        // provider keys and URLs all come from it.
        WelreTorApplication app = (WelreTorApplication)getApplication();

        twitter = new Twitter(app.getTwitterConsumerKey(), app.getTwitterConsumerSecret(),
                app.getTwitterRequestUrl(), app.getTwitterAccessUrl(), app.getTwitterAuthorizeUrl(), app.getTwitterCallbackUrl());

        facebook = new Facebook(app.getFacebookAuthorizeUrl(), app.getFacebookAppId(),
                app.getFacebookCallbackUrl(), app.getFacebookConsumerKey(), app.getFacebookConsumerSecret());

        linkedIn = new LinkedIn(app.getLinkedInAppId(), app.getLinkedInSecret(), app.getLinkedInRequestTokenUrl(),
                app.getLinkedInAccessTokenUrl(), app.getLinkedInAuthorizeUrl(), app.getLinkedInCallbackUrl());


        webView = (WebView) findViewById(R.id.webOAuthView);
        // JavaScript must be on, because the pin-code and SSO pages are read by loading
        // javascript: URLs that call the HTMLOUT bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        // When this check returns true the bridge is not added, so the injected scripts find no
        // window.HTMLOUT and processTwitterPinCode and processSSOData are never reached.
        if (!UIUtils.isTwitterOffForSecurity(this)) {
        	webView.addJavascriptInterface(this, "HTMLOUT");
        }
        // Runs before the first load so the provider pages start without cookies left by an
        // earlier session; CookieSyncManager.createInstance is called first because older platform
        // versions require it before CookieManager is used.
        clearCookies();

        mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);
        if (mode == MODE_TWITTER)
        {
            launchOAuthTwitter();
        }
        else if (mode == MODE_FACEBOOK)
        {
            launchOAuthFacebook();
        }
        else if (mode == MODE_LINKEDIN)
        {
            launchOAuthLinkedIn();
        }
        else if (mode == MODE_SSO)
        {
            launchOAuthSSO();
        } else if (mode == MODE_ADD_EVENT) {
            launchAddEvent();
        }
        else
        {
            // Covers an absent extra (-1) or any unknown mode.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void clearCookies()
    {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void launchOAuthSSO()
    {
        try
        {
            String url = createSSOUrl();
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    private void launchAddEvent() {
        try
        {
            String url = createAddEventUrl();
            // The add-event URL is OAuth-signed by ServerApi before loading, unlike the SSO URL.
            url = ServerApi.signWithOauth(url);
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    private String createAddEventUrl () {
        return getString(R.string.add_event_flow_url);
    }

    private String createSSOUrl () {
        // The sso_url resource is a format string; the bundle id from StateManager fills its
        // placeholder.
        return getResources().getString(
                R.string.sso_url, 
                StateManager.getBundleId(getBaseContext()));
    }

    protected void launchOAuthFacebook()
    {
        try
        {
            String authUrl = facebook.getAuthorizeUrl();
            webView.loadUrl(authUrl);
        }
        catch (Exception e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    protected void launchOAuthTwitter()
    {
        try
        {
            // getRequestToken takes this activity and returns the authorize URL to load; any
            // exception it throws ends the activity through onError.
            String authUrl = twitter.getRequestToken(this);
            webView.loadUrl(authUrl);
        }
        catch (Exception e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    protected void launchOAuthLinkedIn()
    {
        try
        {
            // Only these two checked exceptions are caught here; any other exception from
            // getAuthorizeURL propagates out of onCreate.
            String authUrl = linkedIn.getAuthorizeURL(this);
            webView.loadUrl(authUrl);
        }
        catch (InterruptedException e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
        catch (ExecutionException e)
        {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    /**
     * Invoked by the injected script with the page's HTML on a WebView background thread, not the
     * UI thread. The extracted pin is passed to processResult, which uses it directly as the
     * verifier when Twitter is not in callback mode.
     */
    @JavascriptInterface
    public void processTwitterPinCode(String html)
    {
        try
        {
            final String pincode = twitter.retrievePinCode(html);
            processResult(pincode);
        }
        catch (Exception e) {
            CrashReportUtils.reportException(e);
            DDLog.e(TAG, e.getMessage(), e);
            onError(e);
        }
    }

    /**
     * Called with the HTML of the SSO callback page. The activity finishes with RESULT_OK only
     * when both the global user id and the password token were found. Otherwise nothing happens
     * and the user stays on the page.
     */
    @JavascriptInterface
    public void processSSOData(String html)
    {
        try
        {
            String pass = getSSOProperty("PasswordToken", html);
            String email = getSSOProperty("EmailAddress", html);
            String globalUserId = getSSOProperty("GlobalUserId", html);

            if (!StringUtils.isEmpty(globalUserId) && !StringUtils.isEmpty(pass))
            {
                Intent intent = new Intent();
                intent.putExtra(INTENT_ARG_MODE, mode);
                intent.putExtra(INTENT_RESULT_TOKEN, pass);
                intent.putExtra(INTENT_RESULT_USER_EMAIL, email);
                intent.putExtra(INTENT_RESULT_GLOBAL_USER_ID, globalUserId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        catch (Exception e) {
            CrashReportUtils.reportException(e);
            onError(e);
        }
    }

    /**
     * Shared entry for every provider's callback; it is reached from the web client on the UI
     * thread and from the JavaScript bridge on another thread.
     */
    protected void processResult(String result)
    {
        // clear the web view
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadData("","text/html","utf-8");
            }
        });

        if (mode == MODE_FACEBOOK)
        {
            try
            {
                Uri uri = Uri.parse(result);
                facebook.retrieveAccessToken(result);
                final String token = facebook.getAccessToken();
                final String userId = facebook.getId();

                OAuthTokenRequest tokenRequest = new OAuthTokenRequest();
                tokenRequest.setFacebookUserId(userId);
                tokenRequest.setToken(token);

                // The result intent is built only inside userUpdated; until updateToken invokes
                // it, the activity stays open with the blank page.
                facebook.updateToken(this, OAuthPartner.FACEBOOK, tokenRequest, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        Intent intent = new Intent ();
                        intent.putExtra(INTENT_ARG_MODE, mode);
                        intent.putExtra(INTENT_RESULT_USER, user);
                        intent.putExtra(INTENT_RESULT_TOKEN, token);
                        intent.putExtra(INTENT_RESULT_USER_ID, userId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
            catch (Exception e)
            {
                CrashReportUtils.reportException(e);
                onError(e);
            }
        }
        else if (mode == MODE_TWITTER)
        {
            String verifier;
            // In callback mode the result is the callback URL and the verifier is its query
            // parameter; in pin-code mode the result already is the pin.
            if (twitter.isInCallbackMode())
            {
                Uri uri = Uri.parse(result);
                verifier = uri.getQueryParameter(twitter.getVerifierQueryParameter());
            }
            else
            {
                verifier = result;
            }
            try
            {
                // If the exchange throws, onError cancels before anything is sent to the server.
                twitter.retrieveAccessToken(verifier);
                final String token = twitter.getToken();
                final String secret = twitter.getTokenSecret();
                final String screenName = twitter.getScreenName();
                OAuthTokenRequest request = new OAuthTokenRequest();
                request.setToken(token);
                request.setTokenSecret(secret);
                request.setTwitterUserName(screenName);

                twitter.updateToken(this, OAuthPartner.TWITTER, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        Intent intent = new Intent ();
                        intent.putExtra(INTENT_ARG_MODE, mode);
                        intent.putExtra(INTENT_RESULT_USER, user);
                        intent.putExtra(INTENT_RESULT_TOKEN, token);
                        intent.putExtra(INTENT_RESULT_SECRET, secret);
                        intent.putExtra(INTENT_RESULT_USER_ID, screenName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
            catch (Exception e)
            {
                CrashReportUtils.reportException(e);
                onError(e);
            }


        }
        else if (mode == MODE_LINKEDIN)
        {
            Uri uri = Uri.parse(result);

            // getQueryParameter returns null when the URL has no oauth_verifier, and that null is
            // passed on to getAccessToken.
            String oAuthverifier = uri.getQueryParameter("oauth_verifier");
            try
            {
                // Both the token exchange and the profile lookup run before the server update, so
                // the profile is available to the callback below.
                final AccessToken accessToken = linkedIn.getAccessToken(oAuthverifier);
                final LinkedInResponse linkedInResponse = linkedIn.getLinkedInId();

                OAuthTokenRequest request = new OAuthTokenRequest();
                request.setToken(accessToken.getToken());
                request.setTokenSecret(accessToken.getSecret());
                request.setLinkedInId(linkedInResponse.getPublicProfileUrl());
                request.setVerifier(oAuthverifier);

                linkedIn.updateToken(this, OAuthPartner.LINKEDIN, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        // The user returned by the server is filled in locally from the LinkedIn
                        // profile before it is placed in the result.
                        updateUserWithLinkedInResponse(user, linkedInResponse);
                        Intent intent = new Intent ();
                        intent.putExtra(INTENT_ARG_MODE, mode);
                        intent.putExtra(INTENT_RESULT_USER, user);
                        intent.putExtra(INTENT_RESULT_TOKEN, accessToken.getToken());
                        intent.putExtra(INTENT_RESULT_SECRET, accessToken.getSecret());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
            catch (Exception e)
            {
                CrashReportUtils.reportException(e);
                onError(e);
                DDLog.e(TAG, e.getMessage(), e);
            }
        }
        else if (mode != MODE_SSO)
        {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Copies names, the current position's company and title when a position is found, the picture
     * URL and the public profile URL onto the user.
     */
    private void updateUserWithLinkedInResponse(User user, LinkedInResponse linkedInResponse) {
        user.setFirstName(linkedInResponse.getFirstName());
        user.setLastName(linkedInResponse.getLastName());

        LinkedInResponse.CurrentPosition currentPosition = linkedInResponse.getCurrentPosition(linkedInResponse.getPositions());
        if (currentPosition != null) {
            user.setCompany(currentPosition.getComapany());
            user.setTitle(currentPosition.getJob());
        }

        String picUrl = linkedInResponse.getPictureUrl();

        // A non-empty picture list overrides the single picture URL. For example, values [a, b]
        // give a. getPictureUrls() itself must not be null.
        if (linkedInResponse.getPictureUrls().getValues() != null && !linkedInResponse.getPictureUrls().getValues().isEmpty()) {
            picUrl = linkedInResponse.getPictureUrls().getValues().get(0);
        }

        user.setImageUrl(picUrl);
        user.setLinkedInId(linkedInResponse.getPublicProfileUrl());
    }

    /**
     * Logs, marks the result cancelled and finishes; reached from both the UI thread and the
     * bridge thread.
     */
    protected void onError(Exception e)
    {
        DDLog.e(TAG, e.getMessage(), e);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
            // onLoadResource fires for every resource, so the callback URL is caught even when it
            // loads as a subresource rather than a page. Facebook is matched by prefix, and
            // Twitter through its helper.
            if (url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url))
            {
                processResult(url);
            }
            else
            {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // A finished page whose URL equals the Twitter authorize URL, ignoring case, means no
            // redirect happened. The script sends the page's inner HTML, wrapped in a head tag, to
            // processTwitterPinCode.
            if (!twitter.isInCallbackMode() && url.compareToIgnoreCase(twitter.getAuthorizeUrl()) == 0)
            {
                // we are on twitter's page and it obviously didn't redirect.
                // This is the webview pin code page
                webView.loadUrl("javascript:window.HTMLOUT.processTwitterPinCode('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
            else if(url.startsWith(linkedIn.getCallbackUrl()) && !linkedIn.isGettingAccessToken()){
                processResult(url);
            } else if (url.toLowerCase(Locale.US).contains("callback.aspx") && mode == MODE_SSO) {
                // Sends the full outerHTML to processSSOData, which scans it for the Name=value
                // pairs.
                webView.loadUrl("javascript:window.HTMLOUT.processSSOData('<head>'+document.documentElement.outerHTML+'</head>');");
            }

            // Runs after every finish, including ones that hand off to a bridge or to
            // processResult.
            mLoadingSpinner.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // pages here reach the HTMLOUT interface: links stay on the sign-in's site, or go to a callback
            if (StringUtils.equalsIgnoreCase(Uri.parse(url).getHost(), Uri.parse(StringUtils.defaultString(view.getUrl())).getHost())
                    || url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url) || url.startsWith(linkedIn.getCallbackUrl())) {
                webView.loadUrl(url);
            }
            // Always returning true means the WebView never navigates by itself. Allowed URLs are
            // loaded explicitly above and all others are dropped. When view.getUrl() is null,
            // defaultString gives "", whose host is null, so only the callback prefixes can match.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hides the page until onPageFinished so half-loaded content isn't shown.
            mLoadingSpinner.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

    private String getSSOProperty(String propName, String contents)
    {
        String ret;
        Pattern p = Pattern.compile(propName + "=[.@0-9a-zA-Z_-]+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(contents);
        if(m.find())
        {
            String prop = m.group();
            if(prop == null)
            {
                ret = "";
            }
            else
            {
                // Strips the Name= prefix case-insensitively so that only the value remains.
                ret = prop.replaceAll("(?i)"+ propName +"\\=", "");
            }
        }
        else
        {
            ret = "";
        }

        return ret;
    }

    /**
     * Empty marker annotation used on createIntent's mode parameter; it declares no members.
     */
    public @interface ModeTypes {};
}
