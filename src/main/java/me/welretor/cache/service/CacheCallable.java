/*
 * Stores one model through the event cache held by the base class, passing along its context and
 * extra arguments, and hands the model back; a null model stores nothing.
 */
package me.welretor.cache.service;

import me.welretor.db.dao.EventCache;
import me.welretor.model.BaseModel;

/**
 * Caches one object through its DAO
 */
public class CacheCallable<T extends BaseModel> extends BaseCacheCallable<T> {

    private final T mValue;

    public CacheCallable(EventCache eventCache, T value, Object... arg) {
        super(eventCache, arg);
        mValue = value;
    }

    @Override
    protected T cacheData() throws Exception {
        if (mValue != null) {
            eventCache.cache(context, mValue, arg);
        }
        return mValue;
    }
}
