/*
 * Shows one web page in a WebView with JavaScript and DOM storage turned on, and lets the
 * subclass's object be called from the page's script. onCreateView registers that object and the
 * two client classes before it loads the subclass's address. The inner client shows the spinner
 * while a page loads, runs the subclass's script after each page of the same scheme, host and port
 * finishes, and reports load errors in a toast. The Back key walks the page history first, and the
 * object is unregistered when the view is destroyed.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.util.DDLog;

/**
 * A screen that is one page of the event's web site (the photo feed, the web venue map, ...). The subclass names
 * the (signed) page, a JavaScript object the page can call and the script that hooks the page up to it once loaded.
 */
public abstract class BaseCustomWebFragment extends BaseFragment {

    private static final String TAG = "BaseCustomWebFragment";

    /**
     * Set in onCreateView and never cleared, so the null checks only matter for calls made before
     * the view exists.
     */
    protected WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * @return the address of the page to show
     */
    protected abstract String getUrltoLoad();

    /**
     * @return the "javascript:..." run on the page once it is loaded
     */
    protected abstract String getJavaScriptFunctionToLoad();

    /**
     * @return the object the page's script calls
     */
    protected abstract Object getJavascriptInterFace();

    /**
     * @return the name under which the page's script sees {@link #getJavascriptInterFace()}
     */
    protected abstract String getJavaScriptInterfaceName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment take part in the options menu of its activity.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.website, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.website_webView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loading_spinner);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Together with the next line this lays the page out at its own viewport width and zooms
        // it out to fit the screen; pinch zoom stays on while the on-screen zoom buttons are
        // hidden.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // Registered before the first loadUrl so that the first page already sees the object; a
        // page sees only interfaces added before it starts loading.
        mWebView.addJavascriptInterface(getJavascriptInterFace(), getJavaScriptInterfaceName());
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new InredisChromeClient(getActivity()));

        String url = getUrltoLoad();
        DDLog.d(TAG, "loading " + getViewTrackerConstant());
        mWebView.loadUrl(url);
        return rootView;
    }

    @Override
    public boolean onBackButtonPressed(int keyCode) {
        // Only the Back key is handled here, and only while the WebView has history; otherwise the
        // base class decides, and it returns false so the activity acts.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackButtonPressed(keyCode);
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Stops the load and unregisters the object so that no page can call it once the view
            // is gone.
            mWebView.stopLoading();
            mWebView.removeJavascriptInterface(getJavaScriptInterfaceName());
        }
        super.onDestroyView();
    }

    private class CustomWebViewClient extends WebViewClient {

        private boolean isSameOrigin(String url) {
            Uri target = Uri.parse(url);
            Uri home = Uri.parse(getUrltoLoad());
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(home.getScheme())
                    && target.getHost() != null && target.getHost().equalsIgnoreCase(home.getHost())
                    && target.getPort() == home.getPort();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The null check covers a layout without the spinner.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // The hook script runs after every page of the home origin finishes, including later
            // pages the user reaches by links, and never on pages of other sites.
            if (isSameOrigin(url)) {
                view.loadUrl(getJavaScriptFunctionToLoad());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The application context is used, so the toast does not depend on the fragment still
            // being attached to its activity.
            Context appContext = WelreTorApplication.getInstance();
            // A failed host lookup is shown as a missing network connection; any other error shows
            // its code and description, for example "Error -2: ...".
            String message = errorCode == ERROR_HOST_LOOKUP
                    ? appContext.getString(R.string.no_network_connection_found_)
                    : appContext.getString(R.string.error) + " " + errorCode + ": " + description;
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }
}
