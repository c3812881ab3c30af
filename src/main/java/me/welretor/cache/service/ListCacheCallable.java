package me.welretor.cache.service;

import java.util.List;

import me.welretor.db.dao.EventCache;
import me.welretor.model.BaseModel;

/**
 * Caches a list of objects through their DAO
 */
public class ListCacheCallable<T extends BaseModel> extends BaseCacheCallable<List<T>> {

    private final List<T> mValues;

    public ListCacheCallable(EventCache eventCache, List<T> values, Object... arg) {
        super(eventCache, arg);
        mValues = values;
    }

    @Override
    protected List<T> cacheData() throws Exception {
        if (mValues != null) {
            eventCache.cacheAll(context, mValues, arg);
        }
        return mValues;
    }
}
