/*
 * Holds one process-wide Volley RequestQueue whose network layer is an OAuthStack, so requests
 * added through it are signed with the bundle id and secret from StateManager. The private
 * constructor runs once under the synchronized getInstance and stores the application context in a
 * static field before building the queue, because getRequestQueue and createOAuthConsumer read
 * that field. Callers enqueue NetworkRequester objects under a tag and cancel them by that tag.
 */
package me.welretor.api.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;

import org.apache.commons.lang3.StringUtils;

public class EventQueueManager {

    private static final String DEFAULT_CACHE_DIR = "volley";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the limit passed to the disk cache.
     */
    public static final int MAX_CACHE_SIZE_IN_BYTES = 10 * 1024 * 1024;

    private static final String TAG = WelreTorApplication.class.getSimpleName();
    private static EventQueueManager mInstance;
    private static Context mApplicationContext;
    private RequestQueue mRequestQueue;

    private EventQueueManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
        WelreTorApplication.getInstance().getObjectGraph().inject(this);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    public static synchronized EventQueueManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EventQueueManager(context);
        }

        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {

            OAuthStack signingStack = createOAuthConsumer();

            // File Cache Directory
            File cacheDir = new File(mApplicationContext.getCacheDir(), DEFAULT_CACHE_DIR);
            Cache cache = new DiskBasedCache(cacheDir, MAX_CACHE_SIZE_IN_BYTES);

            Network network = new BasicNetwork(signingStack);
            // start() launches the queue's dispatcher threads; without it, added requests would
            // never run.
            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(NetworkRequester req, String tag) {
        // Null or empty tags fall back to TAG.
        req.setTag(StringUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            // Volley matches tags by reference, so pass the same object that was used when adding.
            mRequestQueue.cancelAll(tag);
        }
    }

    private OAuthStack createOAuthConsumer() {
        OAuthStack oAuthStack = new OAuthStack(StateManager.getBundleId(mApplicationContext),
                StateManager.getBundleSecrete(mApplicationContext)
        );
        return oAuthStack;
    }
}
