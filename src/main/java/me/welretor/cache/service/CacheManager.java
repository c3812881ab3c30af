package me.welretor.cache.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * Runs the caching of server responses into the database in the background, one task after the other
 * (so a user dump is stored after the data dump it refers to), and tells the caller on the main thread
 * when its task is done or failed.
 */
public class CacheManager {

    private static final String TAG = Utils.getLoggerTag(CacheManager.class);

    public interface CacheCompleteCallback {
        void onCacheComplete();

        void onCacheError(Exception e);
    }

    private final Context mContext;
    private final Handler mMainHandler;
    private final ExecutorService mExecutor;
    private final List<Future<?>> mPendingTasks = new ArrayList<>();

    public CacheManager(Context context) {
        // The manager outlives its callers, so it holds the application context when there is one.
        // It falls back to the given context only when that is null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMainHandler = new Handler(Looper.getMainLooper());
        // One worker thread runs the tasks strictly in the order they were added. Its priority is
        // one below normal so caching yields to the UI thread.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CacheManager");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    /**
     * Queues the caching task; the callback (may be null) is called on the main thread once it has run.
     */
    public <T> Future<T> addTask(final BaseCacheCallable<T> callable, final CacheCompleteCallback callback) {
        // The context is set before the task can be queued, so cacheData always runs with it.
        callable.setContext(mContext);
        final FutureTask<T> task = new FutureTask<T>(callable) {
            @Override
            protected void done() {
                // The task leaves the pending list first, whether it succeeded, failed or was
                // cancelled.
                removeTask(this);
                // A cancelled task tells no callback.
                if (isCancelled()) {
                    DDLog.d(TAG, "cache task cancelled");
                    return;
                }
                Exception error = null;
                try {
                    get();
                } catch (ExecutionException e) {
                    // get() does not block here because done() runs only once the task has
                    // finished.
                    Throwable cause = e.getCause();
                    // A cause that is not an Exception (an Error) is wrapped, so onCacheError
                    // always gets an Exception.
                    error = cause instanceof Exception ? (Exception) cause : new Exception(cause);
                } catch (InterruptedException | CancellationException e) {
                    return;
                }
                notifyCallback(callback, error);
            }
        };
        // The task is added before execute(): if it were added after, done() could run first and
        // the task would stay in the list for good.
        synchronized (mPendingTasks) {
            mPendingTasks.add(task);
        }
        mExecutor.execute(task);
        return task;
    }

    /**
     * Cancels the queued tasks and interrupts the running one (used when the event is switched)
     */
    public void cancelAllTask() {
        synchronized (mPendingTasks) {
            // This loops over a copy. cancel(true) runs done() at once on this thread, and done()
            // removes the task from mPendingTasks. The lock is reentrant, so that removal happens
            // while the loop is still running.
            Iterator<Future<?>> it = new ArrayList<>(mPendingTasks).iterator();
            while (it.hasNext()) {
                it.next().cancel(true);
                it.remove();
            }
        }
    }

    private void removeTask(Future<?> task) {
        synchronized (mPendingTasks) {
            mPendingTasks.remove(task);
        }
    }

    private void notifyCallback(final CacheCompleteCallback callback, final Exception error) {
        // Errors are logged even when there is no callback to tell.
        if (error != null) {
            DDLog.e(TAG, error.getMessage(), error);
        }
        if (callback == null) {
            return;
        }
        // Callbacks always run on the main looper, never on the caching thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onCacheComplete();
                } else {
                    callback.onCacheError(error);
                }
            }
        });
    }
}
