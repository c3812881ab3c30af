package me.welretor.api.model.v2.services;

import android.content.Context;
import android.content.SharedPreferences;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;

/**
 * Spaces out the big sync calls (data dump, user dump, user list): each is marked when its answer has been stored,
 * and is not made again, unless forced, before its interval has passed. Marks are kept per event, so a newly
 * chosen event is always synced.
 */
public final class ApiTimer {

    // the file of the API sync times, cleared with the local data at sign-out (StateManager.clearAPISharedPref)
    private static final String PREFERENCES_FILE = "welretor_api_sync";

    /** The timed calls and how long their answer stays fresh. */
    public enum TimedApi {
        /**
         * 15 * 60 * 1000 = 900,000 ms. USER_DUMP is 300,000 ms and USER_LIST 1,800,000 ms.
         */
        DATA_DUMP(15 * 60 * 1000L),
        USER_DUMP(5 * 60 * 1000L),
        USER_LIST(30 * 60 * 1000L);

        private final long intervalMillis;

        TimedApi(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }
    }

    private ApiTimer() {
    }

    /**
     * Notes that the call's answer was just stored.
     */
    public static void mark(TimedApi api) {
        Context context = WelreTorApplication.getInstance();
        // commit() writes synchronously, so the mark is on disk before this returns and a crash
        // right after still skips the next call.
        getPreferences(context).edit().putLong(key(context, api), System.currentTimeMillis()).commit();
    }

    /**
     * @return true when the call was never marked for the current event, or its interval has passed
     */
    public static boolean shouldUpdate(TimedApi api) {
        Context context = WelreTorApplication.getInstance();
        // 0 is the "never marked" value, so an event with no mark yet is always synced.
        long lastMark = getPreferences(context).getLong(key(context, api), 0L);
        long now = System.currentTimeMillis();
        // A mark later than now (the clock was set back) counts as stale, rather than blocking
        // updates until the clock catches up. Example: a user dump marked at 1,000,000 is due
        // again from 1,300,000.
        return lastMark == 0L || lastMark > now || now - lastMark >= api.getIntervalMillis();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static String key(Context context, TimedApi api) {
        String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        // The key is the event id, "/", then the enum name, e.g. "42/DATA_DUMP". Renaming an enum
        // constant loses its stored marks.
        return (eventId == null ? "" : eventId) + "/" + api.name();
    }
}
