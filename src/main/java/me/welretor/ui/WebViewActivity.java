package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one of the app's own web pages (privacy policy, password reset, ...) in a plain web view; it needs no
 * signed-in user. Web links stay in the view; other links (mailto:, tel:, market:, ...) go to the apps that
 * handle them.
 */
public class WebViewActivity extends BaseFragmentActivity {

    public static final String EXTRA_URL = "url";

    private WebView mWebView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (StringUtils.isBlank(url)) {
            Toast.makeText(this, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new AppWebViewClient());
        ((ViewGroup) findViewById(R.id.root_container)).addView(mWebView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String lowerUrl = url.toLowerCase(Locale.US);
            if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                DDLog.e(DDLog.DEFAULT_TAG, "No app for " + url, e);
                Toast.makeText(WebViewActivity.this, R.string.action_cannot_be_handled, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getSupportActionBar() != null && StringUtils.isNotBlank(view.getTitle())) {
                getSupportActionBar().setTitle(view.getTitle());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(WebViewActivity.this, errorCode == ERROR_HOST_LOOKUP
                    ? getString(R.string.no_network_connection_found_)
                    : getString(R.string.error) + " " + errorCode + ": " + description, Toast.LENGTH_LONG).show();
        }
    }
}
