/*
 * Base for caching tasks run as a Callable: call just runs the subclass's cacheData, which uses
 * the shared EventCache and the untyped arguments given at construction.
 */
package me.welretor.cache.service;

import android.content.Context;

import java.util.concurrent.Callable;

import me.welretor.db.dao.EventCache;

public abstract class BaseCacheCallable<T> implements Callable<T> {
    protected Context context;
    protected Object[] arg;
    protected final EventCache eventCache;

    public BaseCacheCallable(EventCache eventCache, Object... arg) {
        this.eventCache = eventCache;
        this.arg = arg;
    }

    /**
     * context stays null unless this is called before call runs.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public T call() throws Exception {
        return cacheData();
    }

    protected abstract T cacheData() throws Exception;
}
