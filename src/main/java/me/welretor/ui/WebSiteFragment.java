/*
 * Hosts a web page in a WebView and lets scripts on that page call back into the app through five
 * registered JavaScript bridges. onCreateView configures the view, wraps PDF addresses in a viewer
 * prefix, then posts a task that loads the URL (signed when its host matches isOwnDomain) and
 * registers the bridges. When each page finishes, WebSiteWebViewClient injects scripts that point
 * the page's DD.Events hooks at those bridges. Each bridge posts its reply back onto the view and
 * first checks that the page then showing is on the matching domain. mPageLoaded is shared by the
 * chrome client, the page client and toggleLoadingIndicators to switch the spinner and progress
 * bar.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Web content screen whose URL comes from the arguments Bundle set by createFragment.
 */
public class WebSiteFragment extends BaseFragment {
    /**
     * Argument key for the address opened by the open-in-browser action, kept apart from the
     * "ARGS" address loaded in the view.
     */
    private static final String REAL_URL = "realurl";
    /**
     * Bridge names as seen by page scripts; the strings injected in onPageFinished call these
     * exact names, so renaming one here breaks that link.
     */
    private static final String ANDROID_CURRENT_USER_JSI_NAME = "AndroidCurrentUser";
    private static final String ANDROID_CURRENT_EVENT_JSI_NAME = "AndroidCurrentEvent";
    private static final String ANDROID_SIGN_API_JSI_NAME = "AndroidSignApi";
    private static final String ANDROID_SET_TITLE_JSI_NAME = "AndroidSetTitle";
    private static final String ANDROID_SET_ACTION_BUTTON_JSI_NAME = "AndroidSetActionButton";
    /**
     * Prefix a PDF URL is URL-encoded onto in onCreateView so the document is shown through an
     * embedded viewer.
     */
    private static final String GOOGLE_DOC_EMBED_URL = "https://docs.google.com/a/eventapp.example/gview?embedded=true&url=";
    /**
     * Item id shared by onPrepareOptionsMenu, which adds and removes the page-defined button, and
     * onOptionsItemSelected, which routes its clicks back to the page.
     */
    private static final int INJECTED_MENU_ITEM_ID = 1;

    /**
     * Each bridge interface has one method that page scripts call through the object registered
     * with addJavascriptInterface.
     */
    interface CurrentUserJSI {
        void getCurrentUser();
    }

    interface CurrentEventJSI {
        void getCurrentEvent();
    }

    /**
     * Takes an API path from the page and answers with a signed URL through a JavaScript callback.
     */
    interface SignApiJSI {
        void sign(String apiFragment, String postBody);
    }

    interface SetTitleJSI {
        void setTitle(String title);
    }

    interface SetActionButton {
        void addActionButton(String title, String imageReserved);
    }

    private WebView webSite;
    private String url;
    private String menuTitle;
    private Gson mGson;
    private BaseNavigationDrawerFragmentActivity mActivity;
    /**
     * Set by the action-button bridge; until then onPrepareOptionsMenu leaves the menu untouched.
     */
    private boolean isCustomMenuButton = false;
    private ProgressBar mProgressBar;
    private MenuItem mLoadingSpinner;
    /**
     * Falls back to url in onOptionsItemSelected when blank.
     */
    private String mOpenInBrowserUrl;
    /**
     * False while a page loads and true once it finishes or reaches 100 percent progress;
     * toggleLoadingIndicators reads it to pick which indicators to show.
     */
    private boolean mPageLoaded = false;

    //JavaScript interfaces called by DD.Events
    private CurrentUserJSI currentUserJSI = new CurrentUserJSI() {
        @Override
        @JavascriptInterface
        public void getCurrentUser() {
            // Copies the user into WebUser so only its seven fields are serialized to JSON for the
            // page.
            User user = StateManager.getUser(mActivity);
            WebUser frontEndUser = new WebUser(user);
            final String userJson = mGson.toJson(frontEndUser);
            // Bridge methods are not called on the UI thread, so the reply is posted onto the
            // WebView, which must be touched from that thread.
            webSite.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, against the page showing at that moment, so the
                    // user data reaches the page only when its host passes isOwnDomain.
                    if (!isOwnDomain(webSite.getUrl())) return;
                    // The JSON is pasted straight into the script as an object literal argument to
                    // the page's callback.
                    webSite.loadUrl("javascript:DD.Events.getCurrentUserCallback(" + userJson + ")");
                }
            });
        }
    };

    private CurrentEventJSI currentEventJSI = new CurrentEventJSI() {
        @Override
        @JavascriptInterface
        public void getCurrentEvent() {
            // Serializes the whole Admin config returned by EventConfigManager for the page.
            Admin config = EventConfigManager.getInstance(mActivity).getEventConfig();
            final String eventJson = mGson.toJson(config);
            webSite.post(new Runnable() {
                @Override
                public void run() {
                    if (!isOwnDomain(webSite.getUrl())) return;
                    webSite.loadUrl("javascript:DD.Events.getCurrentEventCallback(" + eventJson + ")");
                }
            });
        }
    };

    private SignApiJSI signApiJSI = new SignApiJSI() {
        @Override
        @JavascriptInterface
        public void sign(String apiFragment, String postBody) {
            // Drops one leading slash before signing, so "/events/list" becomes "events/list"; a
            // path without one is passed unchanged.
            apiFragment = apiFragment.trim().startsWith("/") ? apiFragment.replaceFirst("/", "") : apiFragment;
            final String signedUrl = ServerApi.createJavaScriptSDKUrl(apiFragment);
            webSite.post(new Runnable() {
                @Override
                public void run() {
                    if (!isOwnDomain(webSite.getUrl())) return;
                    // The signed URL is wrapped in single quotes to form a JavaScript string
                    // literal.
                    webSite.loadUrl("javascript:DD.Events.getSignedAPICallback('" + signedUrl + "')");
                }
            });

        }
    };

    private SetTitleJSI setTitleJSI = new SetTitleJSI() {
        @Override
        @JavascriptInterface
        public void setTitle(String title) {
            final String setTitle = title;
            // Title changes touch the action bar, so they run on the UI thread; getActivity() must
            // be non-null when the page calls this.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFlockActionBarTitle(setTitle);
                }
            });
        }
    };

    private SetActionButton setActionButton = new SetActionButton() {
        @Override
        @JavascriptInterface
        @SuppressLint("NewApi")
        public void addActionButton(String title, String imageReserved) {
            final String setTitle = title;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Records the button title, then invalidates the menu so onPrepareOptionsMenu
                    // runs again and adds or removes the item.
                    isCustomMenuButton = true;
                    menuTitle = setTitle;
                    getActivity().supportInvalidateOptionsMenu();
                }
            });
        }
    };

    /**
     * One-argument form uses the same address for loading and for opening in the browser.
     */
    public static Fragment createFragment(String laURl) {
        Fragment fragment = new WebSiteFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", laURl);
        args.putString(REAL_URL, laURl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Two-argument form loads laURl but opens realUrl from the open-in-browser action.
     */
    public static Fragment createFragment(String laURl, String realUrl) {
        Fragment fragment = new WebSiteFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", laURl);
        args.putString(REAL_URL, realUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title is only applied when the arguments carry a "TITLE" entry; both createFragment
        // forms leave it out.
        String title = getArguments().getString("TITLE");
        if(title!=null)setFlockActionBarTitle(title);
        // Parser used by the user and event bridges to build their JSON replies.
        mGson = Utils.createGsonParser();
    }

    @SuppressLint({"SetJavaScriptEnabled","NewApi"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.website, container, false);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
        webSite = (WebView) rootView.findViewById(R.id.website_webView);
        // The cast requires the host activity to be a BaseNavigationDrawerFragmentActivity, or
        // this line throws.
        mActivity = (BaseNavigationDrawerFragmentActivity) getActivity();
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.loading_spinner);
        url = getUrl();
        //URL opened by the open-in-browser action
        mOpenInBrowserUrl = getArguments().getString(REAL_URL);
        webSite.getSettings().setLoadWithOverviewMode(true);
        webSite.getSettings().setUseWideViewPort(true);
        webSite.getSettings().setDomStorageEnabled(true);

        webSite.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webSite.setScrollbarFadingEnabled(false);
        webSite.setWebViewClient(new WebSiteWebViewClient());
        webSite.setWebChromeClient(new WebChromeClient());

        // On a first creation the menu is usually not built yet, so the spinner is only set here
        // when an earlier onCreateOptionsMenu stored it.
        if(mLoadingSpinner != null) {
            mLoadingSpinner.setVisible(true);
            mLoadingSpinner.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        webSite.getSettings().setBuiltInZoomControls(true);
        webSite.getSettings().setDisplayZoomControls(false);
        webSite.getSettings().setDefaultTextEncodingName("utf-8");

        // Back key steps through the WebView history while it can go back, except when the
        // previous entry is the starting url, in which case the activity is closed.
        webSite.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && webSite.canGoBack()) {
                    WebBackForwardList list =  webSite.copyBackForwardList();
                    WebHistoryItem item = null;
                    // Looks at the entry just before the current one; with index 0 there is no
                    // earlier entry, so it falls through to goBack.
                    if (list != null && list.getCurrentIndex() > 0 &&( item = list.getItemAtIndex(list.getCurrentIndex() - 1)) != null) {
                        String backUrl = item.getUrl();
                        // Compared with the url field, which for a PDF already holds the
                        // viewer-wrapped form rather than the raw argument.
                        if (url.equals(backUrl)) {
                            getActivity().finish();
                            return false;
                        }
                    }
                    webSite.goBack();
                    consumed = true;
                }
                return consumed;
            }
        });
        // Replaces the plain client set above; this one feeds page progress into the progress bar
        // and marks the page loaded at 100.
        webSite.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);

                if(newProgress == 100) {
                    mPageLoaded = true;
                    toggleLoadingIndicators();
                }
            }
        });

        // Only a URL that ends exactly in ".pdf" is wrapped, so "a.pdf?x=1" loads as is.
        if(url != null && url.endsWith(".pdf")) {
            try {
                url = GOOGLE_DOC_EMBED_URL+URLEncoder.encode(url,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                DDLog.e("DD",e.getLocalizedMessage(),e);
                // If encoding fails the raw URL is appended unencoded so loading still goes ahead.
                url = GOOGLE_DOC_EMBED_URL+url;
            }
        }
        // JavaScript, the first load and the bridges are set up in a posted task, after this
        // method returns the view.
        webSite.post(new Runnable() {
            @Override
            public void run() {
                webSite.getSettings().setJavaScriptEnabled(true);
                webSite.loadUrl(formatUrl(url));
                // A resource flag can turn off all five bridges at once; the page then loads
                // without them.
                if(!getResources().getBoolean(R.bool.disable_script_injection)){
                    webSite.addJavascriptInterface(currentUserJSI, ANDROID_CURRENT_USER_JSI_NAME);
                    webSite.addJavascriptInterface(currentEventJSI, ANDROID_CURRENT_EVENT_JSI_NAME);
                    webSite.addJavascriptInterface(signApiJSI, ANDROID_SIGN_API_JSI_NAME);
                    webSite.addJavascriptInterface(setTitleJSI, ANDROID_SET_TITLE_JSI_NAME);
                    webSite.addJavascriptInterface(setActionButton,ANDROID_SET_ACTION_BUTTON_JSI_NAME);
                }

            }
        });

        return rootView;
    }

    @Override
    public String getViewTrackerConstant() {
        return "web";
    }

    @Override
    protected void trackFragmentView() {
        // Logs the url field, so a PDF view is logged with its viewer-wrapped address.
        MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant()).addMetadata("Url", url).track();
    }

    @SuppressLint("AlwaysShowAction")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Pages that never called the action-button bridge keep the menu as inflated.
        if (isCustomMenuButton) {
            // Removing first keeps repeated calls from adding the item twice and clears the button
            // when the page sets an empty title.
            menu.removeItem(INJECTED_MENU_ITEM_ID);
            if (!StringUtils.isEmpty(menuTitle)) {
                menu.add(Menu.NONE, INJECTED_MENU_ITEM_ID, Menu.FIRST, menuTitle);
                menu.findItem(INJECTED_MENU_ITEM_ID).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The page-defined button only reports the click to the page's callback; the page decides
        // what happens.
        if (item.getItemId() == INJECTED_MENU_ITEM_ID) {
            webSite.post(new Runnable() {
                @Override
                public void run() {
                    webSite.loadUrl("javascript:DD.Events.setActionButtonCallback()");
                }
            });

        } else if (item.getItemId() == R.id.menu_open_in_browser) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // Prefers the REAL_URL argument and otherwise opens url, which may be the wrapped PDF
            // address.
            if (StringUtils.isNotBlank(mOpenInBrowserUrl)) {
                browserIntent.setData(Uri.parse(mOpenInBrowserUrl));
            } else {
                browserIntent.setData(Uri.parse(url));
            }
            startActivity(browserIntent);
        }
        // Both handled items still pass to the superclass, whose return value is returned.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.webview_menu_items, menu);

        // The refresh item stands in as the loading spinner; toggling right away matches it to the
        // current mPageLoaded state.
        mLoadingSpinner = menu.findItem(R.id.menu_refresh);
        toggleLoadingIndicators();
    }

    @Override
    public boolean onBackButtonPressed(int keyCode) {
        // Consumes the back press while the WebView has history, otherwise leaves it to the
        // superclass.
        if(webSite.canGoBack()) {
            webSite.goBack();
            return true;
        }

        return super.onBackButtonPressed(keyCode);
    }


    /**
     * Carries only the user fields the page receives; the User itself is never serialized here.
     */
    class WebUser {
        private String userId, firstName, lastName, company, title, imageUrl, userIdentifierId;

        WebUser(User user) {
            userId = user.getId();
            firstName = user.getFirstName();
            lastName = user.getLastName();
            company = user.getCompany();
            title = user.getTitle();
            imageUrl = user.getImageUrl();
            userIdentifierId = user.getUserIdentifierId();
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserIdentifierId() {
            return userIdentifierId;
        }

        public void setUserIdentifierId(String userIdentifierId) {
            this.userIdentifierId = userIdentifierId;
        }
    }

    /**
     * Reads the address stored under "ARGS" by createFragment.
     */
    protected String getUrl() {
        return getArguments().getString("ARGS");
    }

    /**
     * Signs with OAuth only when isOwnDomain accepts the host, so other sites never receive the
     * signature, then lets URLUtil.guessUrl complete a partial address.
     */
    protected String formatUrl(String url) {

        String modifiedUrl = url;

        //Ensure we're on our own domain before applying oauth
        if (isOwnDomain(url)) {
            modifiedUrl = ServerApi.signWithOauth(url);
        }
        return URLUtil.guessUrl(modifiedUrl);
    }

    /**
     * Null input or a URL without a host returns false; otherwise the lower-cased host must equal
     * the domain or end with a dot followed by it, so a host that merely ends in the same letters
     * does not match.
     */
    private static boolean isOwnDomain(String url) {
        if (url == null) return false;
        // guessUrl adds a scheme first, so a bare host still parses to a host here.
        String host = Uri.parse(URLUtil.guessUrl(url)).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("eventapp.example") || host.endsWith(".eventapp.example");
    }

    /**
     * Routes link taps: app routes, mail, phone and YouTube go to other activities, and everything
     * else is loaded in this view after formatUrl.
     */
    private class WebSiteWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any URL containing either scheme marker is handed to RouteHelper to build an in-app
            // Intent.
            if (url.contains("tt://") ||
                    url.contains("dd://")) {
                Intent intent = RouteHelper.getIntentFromRoute(url, getActivity(), null);
                startActivity(intent);

            } else if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = UIUtils.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(),
                        mt.getCc());
                startActivity(i);
                view.reload();
            } else if (url.startsWith("tel:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }else if(url.toLowerCase(Locale.US).contains("youtube.com")){
                // "embed" must appear after index 0; the id is whatever follows "embed/", clipped
                // by Math.min so a URL ending in "embed" yields an empty id instead of throwing.
                final int n = url.indexOf("embed");

                if (n > 0)
                {
                    //video id follows the "embed/" path segment
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("http://www.youtube.com/v/%s",
                                    url.substring(Math.min(url.length(), n + "embed/".length()))))));
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
            else {
                // Links loaded inside the view go through formatUrl, so navigation within the
                // domain stays signed.
                String formattedUrl = formatUrl(url);
                view.loadUrl(formattedUrl);

            }
            // True on every branch, so the WebView never loads a link by itself; each case is
            // handled above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the page done, hides the indicators and shows the view hidden in
            // onPageStarted.
            mPageLoaded = true;
            toggleLoadingIndicators();
            webSite.setVisibility(View.VISIBLE);
            //inject function that facilitates calls to the js sdk
            view.loadUrl("javascript:DD.Events.getCurrentUserImplementation= function(){AndroidCurrentUser.getCurrentUser();}");
            view.loadUrl("javascript:DD.Events.getCurrentEventImplementation=function(){ AndroidCurrentEvent.getCurrentEvent();}");
            view.loadUrl("javascript:DD.Events.getSignedAPIImplementation= function(apiFragment,postBody){AndroidSignApi.sign(apiFragment,postBody);}");
            view.loadUrl("javascript:DD.Events.setTitleImplementation= function(title){AndroidSetTitle.setTitle(title);}");
            view.loadUrl("javascript:DD.Events.setActionButtonImplementation= function(title,imageReserved){AndroidSetActionButton.addActionButton(title,imageReserved);}");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // mActivity is set in onCreateView; the null check keeps indicators from being toggled
            // before that.
            if (mActivity != null) {
                //Show loading indicators as soon as the page starts
                mPageLoaded = false;
                toggleLoadingIndicators();
            }
            // The view stays hidden until onPageFinished shows it again.
            webSite.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String errorBlurb;
            Context appContext = WelreTorApplication.getInstance();
            // Host lookup failures show a no-network message; any other code shows the error
            // number and description.
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errorBlurb = appContext.getString(R.string.no_network_connection_found_);
                    break;
                default:
                    errorBlurb = appContext.getString(R.string.error) + " " + errorCode + ": " +  description;
                    break;
            }
            // Uses the application context, so the toast does not depend on this fragment's
            // activity.
            Toast.makeText(appContext, errorBlurb,Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Shows or hides both the action-bar spinner and the in-layout progress bar from mPageLoaded;
     * either may still be null and is then skipped.
     */
    private void toggleLoadingIndicators() {
        if (mPageLoaded) {
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisible(false);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            if(mLoadingSpinner != null) {
                mLoadingSpinner.setVisible(true);
                mLoadingSpinner.setActionView(R.layout.actionbar_indeterminate_progress);
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

}
