/*
 * Turns models into content provider operations and applies them to the provider named by the
 * provider_authority string resource, as one batch. cache wraps a single model in a one-element
 * list and goes through cacheAll, so both paths share the interrupt check and the batching.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.BaseModel;

/**
 * Base DAO: a model is stored through the content provider operations it builds itself
 * ({@link BaseModel#getContentProviderOperation(Object...)}), all in one batch.
 */
public abstract class BaseDao implements EventCache {

    @Override
    public void cache(Context context, BaseModel data, Object... args) throws Exception {
        if (data == null) {
            return;
        }
        List<BaseModel> single = new ArrayList<>(1);
        single.add(data);
        cacheAll(context, single, args);
    }

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... args) throws Exception {
        if (data == null || data.isEmpty()) {
            return;
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (BaseModel model : data) {
            // Checked before each model, so a thread interrupted while building, for example by
            // cancel(true) on its future, stops before anything is applied and the
            // InterruptedException reaches the caller.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Caching of " + type() + " cancelled");
            }
            batch.addAll(model.getContentProviderOperation(args));
        }
        // No operations means no call to the provider at all.
        if (!batch.isEmpty()) {
            context.getContentResolver().applyBatch(context.getResources().getString(R.string.provider_authority), batch);
        }
    }

    @Override
    public abstract String type();
}
