package me.welretor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the analytics session: the metrics made while the app is in use share a session id. A session starts
 * when the user signs in to an event (or the app comes back after a long time in the background) and ends on
 * sign-out, on switching event, or when the app stayed in the background longer than {@link #SESSION_TIMEOUT_MS}.
 * The start and the end of a session are reported as "session" metrics; the end carries the session's length.
 * The session survives restarts of the app (it is kept in the app's preferences).
 */
public class MetricSessionHandler {

    /**
     * The app may stay this long in the background and still be in the same session
     */
    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    private static final String PREFERENCES_FILE = "metric_session";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_SESSION_START = "session_start";
    private static final String KEY_BACKGROUND_SINCE = "background_since";

    private static MetricSessionHandler sInstance;

    private final SharedPreferences mPreferences;

    private MetricSessionHandler(Context context) {
        // The application context is kept, so the singleton never holds an activity. Only the
        // first caller's context counts.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized MetricSessionHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetricSessionHandler(context);
        }
        return sInstance;
    }

    /**
     * @return the id of the current session, or null when no session is running
     */
    public synchronized String getSessionId() {
        return mPreferences.getString(KEY_SESSION_ID, null);
    }

    /**
     * Starts a new session (ending the running one first, if any) and reports its start
     */
    public void startSession() {
        synchronized (this) {
            if (getSessionId() != null) {
                // Java locks are reentrant, so endSession's own synchronized blocks run inside
                // this one. Its end metric is built while the old id is still stored, so it
                // carries that id.
                endSession(false);
            }
            mPreferences.edit()
                    .putString(KEY_SESSION_ID, UUID.randomUUID().toString())
                    .putLong(KEY_SESSION_START, System.currentTimeMillis())
                    .remove(KEY_BACKGROUND_SINCE)
                    .commit();
        }
        MetricBuilder.create().setMetricType("session").setIdentifier("start").track();
    }

    /**
     * Ends the running session, if any, and reports its end with its length in seconds.
     *
     * @param sendNow true to send the metrics still waiting right away (e.g. before signing out, while the
     *                user's credentials are still there)
     */
    public void endSession(boolean sendNow) {
        long start;
        long end;
        synchronized (this) {
            if (getSessionId() == null) {
                if (sendNow) {
                    DDTrackerService.getInstance().flush();
                }
                return;
            }
            // A missing key defaults to now. E.g. no start time gives a duration of 0.
            start = mPreferences.getLong(KEY_SESSION_START, System.currentTimeMillis());
            // a session that timed out in the background ended when the app went to the background
            end = mPreferences.getLong(KEY_BACKGROUND_SINCE, System.currentTimeMillis());
        }
        // Tracked before the keys are removed, so the end metric still carries this session's id.
        MetricBuilder.create().setMetricType("session").setIdentifier("end")
                .addMetadata("Duration", Math.max(0L, (end - start) / 1000L))
                .track();
        synchronized (this) {
            mPreferences.edit()
                    .remove(KEY_SESSION_ID)
                    .remove(KEY_SESSION_START)
                    .remove(KEY_BACKGROUND_SINCE)
                    .commit();
        }
        if (sendNow) {
            // With sendNow, the flush runs after the session is cleared, so the end metric goes
            // out too.
            DDTrackerService.getInstance().flush();
        }
    }

    /**
     * The app went to the background: remember when, and send what is waiting
     */
    public void onAppInBackGround() {
        synchronized (this) {
            mPreferences.edit().putLong(KEY_BACKGROUND_SINCE, System.currentTimeMillis()).commit();
        }
        DDTrackerService.getInstance().flush();
    }

    /**
     * The app came back: after a long time away a new session starts, otherwise the session goes on.
     */
    public void onAppReturnedToForeground() {
        boolean timedOut;
        boolean hasSession;
        synchronized (this) {
            hasSession = getSessionId() != null;
            // 0 means the app never went to the background, which never times out. The timeout is
            // strict: exactly 30 minutes away keeps the session.
            long backgroundSince = mPreferences.getLong(KEY_BACKGROUND_SINCE, 0L);
            timedOut = backgroundSince > 0 && System.currentTimeMillis() - backgroundSince > SESSION_TIMEOUT_MS;
            if (hasSession && !timedOut) {
                // Clearing the mark keeps a later endSession from taking it as the end time.
                mPreferences.edit().remove(KEY_BACKGROUND_SINCE).commit();
            }
        }
        if (!hasSession || timedOut) {
            // A timed-out session keeps its background mark, so startSession ends it at the time
            // the app left, not now.
            startSession();
        }
    }
}
