package me.welretor.analytics;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * Sends the app's metrics to the server, one JSON object per metric, through UtilitiesService's metric call
 * (ServerApi.syncMetric, POST utilities/metrics). A metric made while nobody is signed in to an event, or while
 * there is no network, waits (at most {@link #MAX_PENDING_METRICS}, the oldest are dropped) and is sent with the
 * next metric that can be sent, or on {@link #flush()} (the app going to the background, a session ending).
 * <p>
 * The JSON of a metric: {"MetricType","Identifier","Metadata":{...},"Created":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (GMT),
 * "SessionId","UserId","ApplicationId"}.
 */
public class DDTrackerService {

    private static final String TAG = Utils.getLoggerTag(DDTrackerService.class);

    public static final int MAX_PENDING_METRICS = 500;

    private static DDTrackerService sInstance;

    private final Context mContext;
    private final Gson mGson;
    private final Deque<String> mPendingMetrics = new ArrayDeque<>();

    DDTrackerService(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            // The application context is kept, so the singleton never holds an activity. A null
            // context stays null, and then canSend() is false.
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        // UPPER_CAMEL_CASE turns field names into the JSON keys (metricType -> MetricType, nested
        // objects too). serializeNulls writes unset fields as null rather than dropping them.
        mGson = new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(Date.class, new GmtDateSerializer())
                .create();
    }

    public static synchronized DDTrackerService getInstance() {
        Context application = WelreTorApplication.getInstance();
        // An instance made without the application is replaced as soon as the application exists.
        if (sInstance == null || (sInstance.mContext == null && application != null)) {
            // without the application (before it is created) metrics wait in memory
            sInstance = new DDTrackerService(application);
        }
        return sInstance;
    }

    /**
     * @return the JSON object sent for the metric
     */
    String toJson(Metric metric) {
        return mGson.toJson(metric);
    }

    /**
     * Sends the metric, with the ones waiting before it, or keeps it until it can be sent
     */
    public void track(Metric metric) {
        if (metric == null) {
            return;
        }
        String json;
        try {
            json = toJson(metric);
        } catch (RuntimeException e) {
            DDLog.e(TAG, "Metric cannot be written as JSON: " + metric, e);
            return;
        }
        synchronized (mPendingMetrics) {
            // The queue is capped. With 500 waiting, the 501st metric pushes out the oldest.
            mPendingMetrics.addLast(json);
            while (mPendingMetrics.size() > MAX_PENDING_METRICS) {
                mPendingMetrics.removeFirst();
            }
        }
        // Every track tries to send the whole queue, not only this metric.
        flush();
    }

    /**
     * Sends the waiting metrics if they can be sent now (an event user is signed in and there is a network)
     */
    public void flush() {
        if (!canSend()) {
            return;
        }
        List<String> toSend;
        synchronized (mPendingMetrics) {
            // The queue is copied and cleared under the lock, then sent outside it, so the network
            // calls never block track() on other threads.
            toSend = new ArrayList<>(mPendingMetrics);
            mPendingMetrics.clear();
        }
        for (int i = 0; i < toSend.size(); i++) {
            try {
                ServerApi.syncMetric(toSend.get(i));
            } catch (RuntimeException e) {
                DDLog.e(TAG, "Metrics cannot be sent now; kept for later", e);
                synchronized (mPendingMetrics) {
                    // The failing metric and all after it go back to the front, in their order,
                    // ahead of any metric queued meanwhile. E.g. 5 to send, index 2 fails: items
                    // 2, 3 and 4 return.
                    List<String> notSent = toSend.subList(i, toSend.size());
                    for (int j = notSent.size() - 1; j >= 0; j--) {
                        mPendingMetrics.addFirst(notSent.get(j));
                    }
                }
                return;
            }
        }
    }

    private boolean canSend() {
        return mContext != null && StateManager.isLoggedIn(mContext) && Utils.isNetworkConnected(mContext);
    }

    private static class GmtDateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // A new format per call, as SimpleDateFormat is not thread-safe. Locale.US keeps the
            // digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return new JsonPrimitive(format.format(src));
        }
    }
}
