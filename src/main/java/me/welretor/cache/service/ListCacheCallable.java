package me.welretor.cache.service;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.dao.EventCache;
import me.welretor.model.BaseModel;

/**
 * Caches a list of objects through their DAO; it keeps its own copy of the list, as the caller may go on
 * sorting the one it handed in while the copy is stored in the background
 */
public class ListCacheCallable<T extends BaseModel> extends BaseCacheCallable<List<T>> {

    private final List<T> mValues;

    public ListCacheCallable(EventCache eventCache, List<T> values, Object... arg) {
        super(eventCache, arg);
        // The list is copied on the calling thread before the task is queued. A null list stays
        // null and nothing is cached.
        mValues = values == null ? null : new ArrayList<>(values);
    }

    @Override
    protected List<T> cacheData() throws Exception {
        if (mValues != null) {
            eventCache.cacheAll(context, mValues, arg);
        }
        return mValues;
    }
}
