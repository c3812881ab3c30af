/*
 * Builds one process-wide job queue from the path job-queue library, with its own queue id, one to
 * three consumer threads, and the library's logging sent to DDLog. Callers get it only through
 * getInstance, which creates it on first use. The private constructor keeps any other instance
 * from being made.
 */
package me.welretor.job;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * The queue of the jobs that change data on the device at once and then on the server
 * (bookmarks, likes, comments, follows, ratings, messages). Jobs are persisted and wait for the network.
 */
public class ApiJobManager extends JobManager {

    private static final String TAG = Utils.getLoggerTag(ApiJobManager.class);
    /**
     * Identifies this queue to the library when the configuration is built.
     */
    private static final String JOB_QUEUE_ID = "api_jobs";

    private static ApiJobManager sInstance;

    /**
     * Synchronized so that concurrent first calls build a single instance. Later calls ignore the
     * context they pass.
     */
    public static synchronized ApiJobManager getInstance(Context context) {
        if (sInstance == null) {
            // Prefers the application context so the singleton does not keep a short-lived context
            // such as an activity alive. It falls back to the given context when that is null.
            sInstance = new ApiJobManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private ApiJobManager(Context context) {
        // With a load factor of 3, the library adds a consumer for roughly every three waiting
        // jobs, staying between one and three threads. An idle consumer is kept for 120 seconds
        // before it stops.
        super(context, new Configuration.Builder(context)
                .id(JOB_QUEUE_ID)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        // Reports debug logging as off to the library. Errors still reach DDLog
                        // through the two e methods.
                        return false;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        DDLog.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        DDLog.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        DDLog.e(TAG, String.format(text, args));
                    }
                })
                .build());
    }
}
