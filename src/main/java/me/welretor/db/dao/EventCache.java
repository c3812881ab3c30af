package me.welretor.db.dao;

import android.content.Context;

import java.util.List;

import me.welretor.model.BaseModel;

/**
 * Stores what the server sent into the event database
 */
public interface EventCache {

    /**
     * Stores a single object
     */
    void cache(Context context, BaseModel data, Object... args) throws Exception;

    /**
     * Stores a list of objects
     */
    void cacheAll(Context context, List<? extends BaseModel> data, Object... args) throws Exception;

    /**
     * @return the name of the type of data this cache stores
     */
    String type();
}
