package me.welretor.api;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps the server's {@code X-DDAPI-Backoff} answers: for how long an API path (e.g. {@code polls/12}, the part of the
 * URL after the API version segment) must not be called again. Screens that refresh on their own ask it before
 * calling. Keys may be given as format patterns ({@code "polls/%s"}), which match every path of that shape.
 */
public class ApiDoNotCallManager {

    /** Told when a path that was backed off may be called again. */
    public interface CanCallListener {
        void onSafeToCall();
    }

    /** path -> time (System.currentTimeMillis) before which it must not be called */
    private final Map<String, Long> mDoNotCallUntil = new HashMap<String, Long>();
    private final Handler mHandler;

    public ApiDoNotCallManager() {
        // Posting on the main looper makes every listener run on the UI thread, whichever thread
        // asked.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param path                 the API path the server asked to back off from
     * @param backOffMilliseconds  how long, from now
     */
    public synchronized void addDoNotCall(String path, long backOffMilliseconds) {
        if (path == null || backOffMilliseconds <= 0) {
            return;
        }
        // The path is stored after trimming and dropping leading slashes, so "/polls/12" and
        // "polls/12" share one entry. A new back-off for the same path replaces the old deadline,
        // even when it is shorter.
        mDoNotCallUntil.put(normalize(path), System.currentTimeMillis() + backOffMilliseconds);
    }

    /**
     * @param key a path or a path pattern
     * @return the milliseconds left before the path (or any path matching the pattern) may be called; 0 when it may
     */
    public synchronized long getDoNotCallTimeLeft(String key) {
        long now = System.currentTimeMillis();
        long latest = 0;
        Pattern pattern = toPattern(key);
        Iterator<Map.Entry<String, Long>> entries = mDoNotCallUntil.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Long> entry = entries.next();
            // Expired entries are dropped only here, during a lookup. Nothing else shrinks the
            // map.
            if (entry.getValue() <= now) {
                entries.remove();
            } else if (pattern.matcher(entry.getKey()).matches()) {
                latest = Math.max(latest, entry.getValue());
            }
        }
        // A latest of 0 means no live entry matched. Otherwise the result is what is left, e.g.
        // deadline 10500 at now 10000 gives 500.
        return latest == 0 ? 0 : latest - now;
    }

    /**
     * @param key      a path or a path pattern
     * @param listener told on the main thread once the back-off is over, when the call may not be made now
     * @return true when the call may be made now (the listener is then not called)
     */
    public boolean canCallAPi(String key, final CanCallListener listener) {
        // Only this lookup holds the lock. The delayed post below is made outside it.
        long timeLeft = getDoNotCallTimeLeft(key);
        if (timeLeft <= 0) {
            return true;
        }
        if (listener != null) {
            // Each refused ask schedules its own callback, and none is ever cancelled. Asking
            // three times while backed off tells the listener three times.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onSafeToCall();
                }
            }, timeLeft);
        }
        return false;
    }

    private static String normalize(String path) {
        String normalized = path.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private static Pattern toPattern(String key) {
        // Each "%s" or "%d" becomes "[^/]+", exactly one non-empty segment. matches() must cover
        // the whole path, so "polls/%s" matches "polls/12" but not "polls/12/votes". The -1 limit
        // keeps trailing empty parts: "polls/%s" splits into "polls/" and "", which is what puts
        // the segment at the end. A null key becomes the empty pattern, which only an empty path
        // matches.
        String[] parts = normalize(key == null ? "" : key).split("%[sd]", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append("[^/]+");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }
}
