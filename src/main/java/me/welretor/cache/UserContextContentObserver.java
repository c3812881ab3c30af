package me.welretor.cache;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the user sync table and tells the user context cache to reload when it changes
 */
public class UserContextContentObserver extends ContentObserver {

    private final UserContextCache mUserContextCache;

    public UserContextContentObserver(UserContextCache userContextCache) {
        // The main looper's handler delivers change callbacks on the main thread.
        super(new Handler(Looper.getMainLooper()));
        mUserContextCache = userContextCache;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes this process makes itself also reload the cache.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The older callback forwards here so that both paths end in one onUpdate. The uri is
        // ignored.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        mUserContextCache.onUpdate();
    }
}
