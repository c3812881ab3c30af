/*
 * Converts a whole DataDump into one list of content provider operations by spreading the work
 * over a fixed pool with one worker per available processor. addTasks submits one BatchCallable
 * for each non-null section of the dump, and item lists are split into chunks of 50. It counts the
 * submissions, then takes exactly that many results from a completion service and joins them. The
 * result is grouped by task, but the groups appear in the order the tasks finished, not in section
 * order.
 */
package me.welretor.cache;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.welretor.model.DataDump;
import me.welretor.model.FilterGroup;
import me.welretor.model.Item;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class DataDumpCacheManager
{
    private static final String TAG = LogUtils.getTag(DataDumpCacheManager.class);
    /**
     * Splits a large item list across several workers; for example, 120 items become tasks of 50,
     * 50 and 20.
     */
    private static final int ITEM_PER_PARTITION = 50;

    /**
     * Read once at class load and used as both the core and the maximum pool size.
     */
    private static int NUMBER_OF_THREADS = Runtime.getRuntime().availableProcessors();

    /**
     * The queue has no bound, so submit never blocks and is never rejected; tasks beyond the
     * thread count wait here.
     */
    private final BlockingQueue<Runnable> mBatchWorkQueue = new LinkedBlockingQueue<Runnable>();
    private final ThreadPoolExecutor mBatchThreadPool;

    public DataDumpCacheManager()
    {
        // Creates a thread pool manager
        mBatchThreadPool = new ThreadPoolExecutor(NUMBER_OF_THREADS,
                NUMBER_OF_THREADS, 1, TimeUnit.SECONDS, mBatchWorkQueue);
        // The one-second keep-alive only affects threads above the core size, and there are none
        // when core equals maximum. All threads are started here instead of on the first
        // submission, and they stay alive with the pool.
        mBatchThreadPool.prestartAllCoreThreads();
    }

    public ArrayList<ContentProviderOperation> addTasks(DataDump dataDump)
    {
        // This count must equal the number of submit calls below, because the collecting loop
        // takes exactly this many futures and each take blocks until a task is done.
        int submittedTask = 0;
        CompletionService<ArrayList<ContentProviderOperation>> completionService =
                new ExecutorCompletionService<ArrayList<ContentProviderOperation>>(mBatchThreadPool);
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // lists

        if (dataDump.getLists() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getLists()));
        }

        // filters
        if (dataDump.getFilters() != null && dataDump.getFilterGroups() != null)
        {
            // Filters are converted only when their groups are also present. The groups are
            // indexed by id and the map is passed as the extra argument to every filter creator.
            // If two groups share an id, the later one wins.
            submittedTask++;
            Map<String, FilterGroup> filterGroupMap = new HashMap<String, FilterGroup>();
            for (FilterGroup fg : dataDump.getFilterGroups())
            {
                filterGroupMap.put(fg.getId(), fg);
            }
            completionService.submit(new BatchCallable(dataDump.getFilters(), filterGroupMap));
        }

        // usergroups
        if (dataDump.getUserGroups() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getUserGroups()));
        }

        // surveys
        if (dataDump.getSurveys() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getSurveys()));
        }
        if (dataDump.getSurveyQuestions() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getSurveyQuestions()));
        }

        // items
        if (dataDump.getItems() != null)
        {
            List<Item> items = dataDump.getItems();

            // An empty item list submits no task here.
            for (int i = 0; i < items.size(); i += ITEM_PER_PARTITION)
            {
                submittedTask++;
                // The end index is i plus the smaller of 50 and the remaining count; for 120
                // items, i=100 gives subList(100, 120). Sublists are views of the item list, so
                // that list must not be structurally changed while the tasks run.
                List<Item> sublist = items.subList(i, Math.min(ITEM_PER_PARTITION, items.size() - i) + i);
                completionService.submit(new BatchCallable(sublist));
            }
        }
        if (dataDump.getItemRelationships() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getItemRelationships()));
        }
        if (dataDump.getItemFiles() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getItemFiles()));
        }
        if (dataDump.getFiles() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getFiles()));
        }

        // polls
        if (dataDump.getPolls() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getPolls()));
        }

        // survey mappings
        if (dataDump.getSurveyItemMappings() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getSurveyItemMappings()));
        }
        if (dataDump.getSurveyListMappings() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getSurveyListMappings()));
        }

        // beacon messages
        if (dataDump.getBeaconMessages() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getBeaconMessages()));
        }

        // badges
        if (dataDump.getBadges() != null)
        {
            submittedTask++;
            completionService.submit(new BatchCallable(dataDump.getBadges()));
        }

        try
        {
            for (int i = 0; i < submittedTask; i++)
            {
                try
                {
                    Future<ArrayList<ContentProviderOperation>> future;
                    // Blocks until the next task finishes, whichever one that is.
                    future = completionService.take();
                    ArrayList<ContentProviderOperation> operations = future.get();
                    if (operations != null)
                    {
                        batch.addAll(operations);
                    }
                    else
                    {
                        DDLog.e(TAG, "operations is null");
                    }
                }
                catch (InterruptedException e)
                {
                    DDLog.e(TAG, e.getMessage(), e);
                    // Stops collecting and returns the operations gathered so far; tasks not yet
                    // taken keep running in the pool.
                    break;
                }
                catch (ExecutionException e)
                {
                    DDLog.e(TAG, e.getMessage(), e);
                    // A failure in any creator aborts the whole conversion: the cause is rethrown
                    // unchecked and no partial batch is returned.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        finally
        {

        }

        return batch;
    }
}
