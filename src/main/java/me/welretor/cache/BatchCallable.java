/*
 * Converts a list of model objects into one list of content provider operations, as a task that
 * can run on a worker thread. When called, it asks each creator in list order for its operations,
 * passes the same extra arguments to every creator, and appends the results to a fresh list.
 */
package me.welretor.cache;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.welretor.model.BatchValueCreater;

public class BatchCallable implements Callable<ArrayList<ContentProviderOperation>>
{
    private final List<? extends BatchValueCreater> mBatchValueCreater;
    /**
     * Handed unchanged to every creator; this is an empty array when the constructor receives no
     * extras.
     */
    private final Object[] args;

    public BatchCallable(List<? extends BatchValueCreater> batchValueCreaters, Object... args)
    {
        mBatchValueCreater = batchValueCreaters;
        this.args = args;
    }

    @Override
    public ArrayList<ContentProviderOperation> call() throws Exception
    {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (BatchValueCreater b : mBatchValueCreater)
        {
            batch.addAll(b.getContentProviderOperation(args));
        }

        return batch;
    }

    interface BatchRunnnableCallBacks
    {
        public ArrayList<ContentProviderOperation> createBatch();

        public void onBatchingComplete();
    }
}
