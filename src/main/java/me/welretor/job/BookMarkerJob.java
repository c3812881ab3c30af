package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.action.Bookmarker;
import me.welretor.model.Item;

/**
 * Bookmarks or un-bookmarks an item: the bookmark changes on the device at once, then on the server;
 * when the server refuses, the Bookmarker puts the bookmark back as it was.
 */
public class BookMarkerJob extends Job {

    public static final String BOOKMARK_ACTION = "bookmark_action";

    private final Bookmarker mBookmarker;
    private final boolean mIsFavoriting;

    public BookMarkerJob(Item item) {
        this(item, item.getId());
    }

    public BookMarkerJob(String itemId) {
        this(null, itemId);
    }

    private BookMarkerJob(Item item, String itemId) {
        // The job is persisted and waits for the network; jobs of the BOOKMARK_ACTION group run
        // one at a time, in the order they were added.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(BOOKMARK_ACTION));
        mBookmarker = new Bookmarker(item, itemId);
        // The direction is fixed here from the cached state, before onAdded changes it: the job
        // flips whatever is cached now.
        mIsFavoriting = !me.welretor.cache.UserContextCacheImpl.getInstance().isFavorite(itemId);
    }

    @Override
    public void onAdded() {
        // show the new state right away
        mBookmarker.cacheLocally(mIsFavoriting, false);
    }

    @Override
    public void onRun() throws Throwable {
        mBookmarker.executeNetworkRequest();
    }

    @Override
    protected void onCancel() {
        // the job is dropped: the bookmark goes back to what the user had
        mBookmarker.cacheLocally(!mIsFavoriting, false);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A failed request is not retried; the job is cancelled instead, and onCancel puts the
        // bookmark back.
        return false;
    }
}
