package me.welretor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;

import me.welretor.api.ApiDoNotCallManager;
import me.welretor.api.ServerApi;
import me.welretor.cache.service.CacheManager;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.module.Modules;
import me.welretor.util.DDLog;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.util.offline.LeadTaskQueueHelper;
import me.welretor.util.offline.NetworkConnectivityManager;

import org.altbeacon.beacon.BeaconManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The application: holds the Dagger object graph, the API set-up and the app-wide services.
 * <p>
 * <b>Settings.</b> The app's settings are read from the assets file {@value #SETTINGS_FILE} (a Java properties
 * file). The API keys are turned into the API's ServiceInfo / RequestExecutor by {@link me.welretor.api.ServiceFactory}
 * (its javadoc describes them): {@code api.base.url}, {@code api.namespace}, {@code api.v2.url},
 * {@code api.application.secret}, {@code api.bundle.id}, {@code api.bundle.secret}, {@code api.use.oauth},
 * {@code api.sign.with.bundle}. The other keys, read here:
 * <table>
 * <tr><td>{@value #KEY_WEBVIEW_URL}</td><td>root of the server's web pages shown in web views
 *     ({@code <root>/photofeed.aspx}, {@code <root>/map.aspx}); defaults to {@code api.base.url + "/web"}</td></tr>
 * <tr><td>{@value #KEY_GCM_SENDER_ID}</td><td>the GCM sender (project number) push registrations are made for</td></tr>
 * <tr><td>{@value #KEY_TWITTER_CONSUMER_KEY}, {@value #KEY_TWITTER_CONSUMER_SECRET}</td><td>the Twitter app's
 *     OAuth 1 consumer</td></tr>
 * <tr><td>{@value #KEY_TWITTER_REQUEST_URL}, {@value #KEY_TWITTER_ACCESS_URL}, {@value #KEY_TWITTER_AUTHORIZE_URL}</td>
 *     <td>Twitter's OAuth 1 endpoints</td></tr>
 * <tr><td>{@value #KEY_TWITTER_CALLBACK_URL}</td><td>where Twitter redirects after authorizing; blank = PIN mode</td></tr>
 * <tr><td>{@value #KEY_FACEBOOK_APP_ID}, {@value #KEY_FACEBOOK_CONSUMER_KEY}, {@value #KEY_FACEBOOK_CONSUMER_SECRET}</td>
 *     <td>the Facebook app</td></tr>
 * <tr><td>{@value #KEY_FACEBOOK_AUTHORIZE_URL}</td><td>Facebook's login dialog, a format with two {@code %s}: the app
 *     id and the callback URL</td></tr>
 * <tr><td>{@value #KEY_FACEBOOK_CALLBACK_URL}</td><td>the redirect whose fragment carries the access token</td></tr>
 * <tr><td>{@value #KEY_LINKEDIN_APP_ID}, {@value #KEY_LINKEDIN_SECRET}</td><td>the LinkedIn app's OAuth 1 consumer
 *     (the app id is its API key)</td></tr>
 * <tr><td>{@value #KEY_LINKEDIN_REQUEST_TOKEN_URL}, {@value #KEY_LINKEDIN_ACCESS_TOKEN_URL},
 *     {@value #KEY_LINKEDIN_AUTHORIZE_URL}, {@value #KEY_LINKEDIN_CALLBACK_URL}</td><td>LinkedIn's OAuth 1 endpoints
 *     and the redirect after authorizing</td></tr>
 * </table>
 * A missing social key reads as "" (the network then refuses the request).
 * <p>
 * <b>Object graph.</b> Built on first use from {@link Modules#list(Context)}; {@link #inject(Object)} injects
 * through it.
 */
public class WelreTorApplication extends Application {

    private static final String TAG = Utils.getLoggerTag(WelreTorApplication.class);

    public static final String SETTINGS_FILE = "api.properties";

    public static final String KEY_API_BASE_URL = "api.base.url";
    public static final String KEY_WEBVIEW_URL = "webview.url";
    public static final String KEY_GCM_SENDER_ID = "gcm.sender.id";
    public static final String KEY_TWITTER_CONSUMER_KEY = "twitter.consumer.key";
    public static final String KEY_TWITTER_CONSUMER_SECRET = "twitter.consumer.secret";
    public static final String KEY_TWITTER_REQUEST_URL = "twitter.request.url";
    public static final String KEY_TWITTER_ACCESS_URL = "twitter.access.url";
    public static final String KEY_TWITTER_AUTHORIZE_URL = "twitter.authorize.url";
    public static final String KEY_TWITTER_CALLBACK_URL = "twitter.callback.url";
    public static final String KEY_FACEBOOK_APP_ID = "facebook.app.id";
    public static final String KEY_FACEBOOK_AUTHORIZE_URL = "facebook.authorize.url";
    public static final String KEY_FACEBOOK_CALLBACK_URL = "facebook.callback.url";
    public static final String KEY_FACEBOOK_CONSUMER_KEY = "facebook.consumer.key";
    public static final String KEY_FACEBOOK_CONSUMER_SECRET = "facebook.consumer.secret";
    public static final String KEY_LINKEDIN_APP_ID = "linkedin.app.id";
    public static final String KEY_LINKEDIN_SECRET = "linkedin.secret";
    public static final String KEY_LINKEDIN_REQUEST_TOKEN_URL = "linkedin.request.token.url";
    public static final String KEY_LINKEDIN_ACCESS_TOKEN_URL = "linkedin.access.token.url";
    public static final String KEY_LINKEDIN_AUTHORIZE_URL = "linkedin.authorize.url";
    public static final String KEY_LINKEDIN_CALLBACK_URL = "linkedin.callback.url";

    private static WelreTorApplication sInstance;
    /**
     * Loaded once per process by getApiSettings and shared by every caller.
     */
    private static Properties sSettings;

    private ObjectGraph mObjectGraph;

    @Inject
    CacheManager mCacheManager;

    private ApiDoNotCallManager mApiDoNotCallManager;
    private NetworkConnectivityManager mConnectivityManager;
    private BeaconManager mBeaconManager;
    private boolean mEventChanged;

    public static WelreTorApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static callers such as StateManager's survey methods find the application
        // from here on.
        sInstance = this;
        // Registered before any activity can start, so the count sees every start.
        registerActivityLifecycleCallbacks(new ActivityLifeCycleHandler());
        initialize();
    }

    // ------------------------------------------------------------------------------------------------------------
    // object graph

    public synchronized ObjectGraph getObjectGraph() {
        if (mObjectGraph == null) {
            // Built on first use. The lock ensures only one graph is made.
            mObjectGraph = ObjectGraph.create(Modules.list(this));
        }
        return mObjectGraph;
    }

    public void inject(Object object) {
        getObjectGraph().inject(object);
    }

    // ------------------------------------------------------------------------------------------------------------
    // API set-up and session

    /**
     * Sets the API up from the settings file for the current event (its id is the application key; blank before an
     * event is chosen) and, when a user is signed in to it, with the user's credentials.
     */
    public void initialize() {
        // Injects once. Afterwards mCacheManager is set, so later calls skip this.
        if (mCacheManager == null) {
            inject(this);
        }
        // mEventChanged is not reset here. While it stays true, every call starts a fresh manager.
        if (mEventChanged || mApiDoNotCallManager == null) {
            // back-offs the server asked for belong to the previous event's paths
            mApiDoNotCallManager = new ApiDoNotCallManager();
        }
        // The id is blank before an event is chosen, because getEventConfig then answers an empty
        // Admin.
        String appKey = EventConfigManager.getInstance(this).getEventConfig().getId();
        boolean isSSO = getResources().getBoolean(R.bool.sso_login_enabled);
        // The API is set up before credentials are given, and the credentials are applied to it
        // afterwards.
        ServerApi.initialize(getApiSettings(this), appKey, isSSO, mCacheManager);

        // Credentials are applied only when user id, token and event id are all stored.
        if (StateManager.isLoggedIn(this)) {
            ServerApi.setUserCredentials(StateManager.getUserId(this), StateManager.getPasswordToken(this));
        }
    }

    /**
     * Tells {@link #initialize()} that the current event has just changed.
     */
    public void setEventChnaged(boolean eventChanged) {
        mEventChanged = eventChanged;
    }

    /**
     * Signs the user in to the current event: stores the user with its password token and signs the API calls
     * with them.
     */
    public void setLoggedIn(Context context, User user, String passwordToken) {
        StateManager.updateUser(context, user, passwordToken);
        // Before initialize has made a provider, the credentials are only stored. The next
        // initialize applies them through isLoggedIn.
        if (ServerApi.getProvider() != null) {
            ServerApi.setUserCredentials(StateManager.getUserId(context), passwordToken);
        }
    }

    /**
     * Signs the user out: the event's local data (pending requests, notifications, alarms, cache tasks, database)
     * is cleaned, the stored state is cleared, beacon ranging stops, and the API is set up again without
     * credentials.
     *
     * @param keepSignIn true to keep the global account (only the event's session ends), false to forget it too
     */
    public void setLoggedOut(boolean keepSignIn) {
        // The cleanup runs first, while the event and user are still stored.
        new OldEventPlumber(this, null).clean();
        stopService(new Intent(this, BeaconService.class));
        StateManager.clearSharedPref(this, keepSignIn);
        if (!keepSignIn) {
            StateManager.clearGlobalUser(this);
        }
        // Runs after the state is cleared, so the API comes back with the blank or kept event key
        // and no credentials unless still logged in.
        initialize();
    }

    /**
     * Keeps the user the server sent back as the signed-in user, with the stored password token.
     */
    public void updateUser(User user) {
        if (user != null) {
            // Passes the stored token back, so the token is unchanged.
            StateManager.updateUser(this, user, StateManager.getPasswordToken(this));
        }
    }

    /**
     * Sends the leads captured offline when the signed-in user is an exhibitor.
     */
    public void syncLeads() {
        if (StateManager.isCurrentUserAnExhibitor(this)) {
            startService(new Intent(this, CacheBoundService.class));
        }
    }

    /**
     * @return true when the device has a network connection
     */
    public boolean checkNetworkService() {
        return Utils.isNetworkConnected(this);
    }

    // ------------------------------------------------------------------------------------------------------------
    // app-wide services

    public ApiDoNotCallManager getApiDoNotCallManager() {
        if (mApiDoNotCallManager == null) {
            mApiDoNotCallManager = new ApiDoNotCallManager();
        }
        return mApiDoNotCallManager;
    }

    public synchronized NetworkConnectivityManager getConnectivityManager() {
        if (mConnectivityManager == null) {
            mConnectivityManager = new NetworkConnectivityManager(this);
        }
        return mConnectivityManager;
    }

    public LeadTaskQueueHelper provideLeadTaskQueue() {
        // Each call makes a new helper with its own Gson.
        return LeadTaskQueueHelper.create(this, new Gson());
    }

    public BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    public void setBeaconManager(BeaconManager beaconManager) {
        mBeaconManager = beaconManager;
    }

    // ------------------------------------------------------------------------------------------------------------
    // settings

    /**
     * @return the app's settings ({@value #SETTINGS_FILE} in the assets), read once
     * @throws IllegalStateException when the file can't be read
     */
    public static synchronized Properties getApiSettings(Context context) {
        // Read once per process. Later calls ignore their context.
        if (sSettings == null) {
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = context.getApplicationContext().getAssets().open(SETTINGS_FILE);
                properties.load(in);
            } catch (IOException e) {
                // sSettings stays null after a failure, so the next call tries again.
                throw new IllegalStateException("The settings file assets/" + SETTINGS_FILE + " can't be read", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // A failed close is only logged; the properties already loaded are kept.
                        DDLog.e(TAG, e.getMessage(), e);
                    }
                }
            }
            sSettings = properties;
        }
        return sSettings;
    }

    private String setting(String key) {
        // A missing key reads as "" and the value is trimmed, so callers never get null.
        return getApiSettings(this).getProperty(key, "").trim();
    }

    /**
     * @return the root of the server's web pages, without a trailing "/"
     */
    public String getWebviewUrl() {
        String url = setting(KEY_WEBVIEW_URL);
        if (StringUtils.isBlank(url)) {
            // When webview.url is blank, base url B gives "B/web", and a blank base gives "/web".
            url = setting(KEY_API_BASE_URL) + "/web";
        }
        // removeEnd strips one "/" only, so "root//" becomes "root/".
        return StringUtils.removeEnd(url, "/");
    }

    public String getGcmSenderId() {
        return setting(KEY_GCM_SENDER_ID);
    }

    public String getTwitterConsumerKey() {
        return setting(KEY_TWITTER_CONSUMER_KEY);
    }

    public String getTwitterConsumerSecret() {
        return setting(KEY_TWITTER_CONSUMER_SECRET);
    }

    public String getTwitterRequestUrl() {
        return setting(KEY_TWITTER_REQUEST_URL);
    }

    public String getTwitterAccessUrl() {
        return setting(KEY_TWITTER_ACCESS_URL);
    }

    public String getTwitterAuthorizeUrl() {
        return setting(KEY_TWITTER_AUTHORIZE_URL);
    }

    public String getTwitterCallbackUrl() {
        return setting(KEY_TWITTER_CALLBACK_URL);
    }

    public String getFacebookAppId() {
        return setting(KEY_FACEBOOK_APP_ID);
    }

    public String getFacebookAuthorizeUrl() {
        return setting(KEY_FACEBOOK_AUTHORIZE_URL);
    }

    public String getFacebookCallbackUrl() {
        return setting(KEY_FACEBOOK_CALLBACK_URL);
    }

    public String getFacebookConsumerKey() {
        return setting(KEY_FACEBOOK_CONSUMER_KEY);
    }

    public String getFacebookConsumerSecret() {
        return setting(KEY_FACEBOOK_CONSUMER_SECRET);
    }

    public String getLinkedInAppId() {
        return setting(KEY_LINKEDIN_APP_ID);
    }

    public String getLinkedInSecret() {
        return setting(KEY_LINKEDIN_SECRET);
    }

    public String getLinkedInRequestTokenUrl() {
        return setting(KEY_LINKEDIN_REQUEST_TOKEN_URL);
    }

    public String getLinkedInAccessTokenUrl() {
        return setting(KEY_LINKEDIN_ACCESS_TOKEN_URL);
    }

    public String getLinkedInAuthorizeUrl() {
        return setting(KEY_LINKEDIN_AUTHORIZE_URL);
    }

    public String getLinkedInCallbackUrl() {
        return setting(KEY_LINKEDIN_CALLBACK_URL);
    }
}
