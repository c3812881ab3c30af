package me.welretor.cache;

/**
 * Told when the user context cache has been reloaded from the database
 */
public interface UserContextCacheListener {
    /**
     * Called after a reload, so listeners should read the cache again.
     */
    void userContextCacheUpdated();
}
