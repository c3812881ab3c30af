/*
 * Loads one item's details off the main thread from the content provider and caches the last
 * result for redelivery. onStartLoading redelivers the cache and registers a content observer on
 * the item's URI. It then forces a load when there is no cache or a change was seen. onStopLoading
 * cancels a running load, and onReset drops the cache and unregisters the observer. load queries
 * the item row and then its categories, and returns models marked NOT_FOUND or ERROR instead of
 * throwing.
 */
package me.welretor.ui.exhibitor.details;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.util.DDLog;

public class ExhibitorDetailsLoader extends AsyncTaskLoader<ExhibitorDetailsViewModel> {

    /**
     * The id under which the fragment restarts this loader.
     */
    public static final int LOADER_ID = 100;

    private final String mItemId;
    private ExhibitorDetailsViewModel mExhibitorDetailsViewModel;
    private ForceLoadContentObserver mObserver;

    public ExhibitorDetailsLoader(Context context, String itemId) {
        super(context);
        mItemId = itemId;
    }

    @Override
    public ExhibitorDetailsViewModel loadInBackground() {
        return load(getContext().getContentResolver());
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if(mExhibitorDetailsViewModel!=null) {
            deliverResult(mExhibitorDetailsViewModel);
        }
        if (mObserver == null) {
            // The observer calls onContentChanged when the item URI changes; the true flag below
            // also covers descendant URIs.
            mObserver = new Loader.ForceLoadContentObserver();
        }
        getContext().getContentResolver().registerContentObserver(ItemTable.buildItemUri(mItemId), true, mObserver);
        // takeContentChanged also clears the pending-change flag, so a change seen while stopped
        // causes one reload on the next start.
        if(takeContentChanged() || mExhibitorDetailsViewModel == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load in progress before the cache and the observer are dropped.
        onStopLoading();
        mExhibitorDetailsViewModel = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(ExhibitorDetailsViewModel data) {
        super.deliverResult(data);
        // Caches the result unless the loader has been reset while it already holds a cached
        // model.
        if (!isReset() || mExhibitorDetailsViewModel == null) {
            mExhibitorDetailsViewModel = data;
            if(isStarted()) {
                super.deliverResult(mExhibitorDetailsViewModel);
            }
        }
    }

    private ExhibitorDetailsViewModel load(ContentResolver contentResolver) {

        Cursor cursor = contentResolver.query(ItemTable.buildItemUri(mItemId),
                ExhibitorDetailsViewModel.ExhibitorDetailsColumn.PROJECTION, null, null, null);

        try {

            // A null cursor and an empty one are both reported as NOT_FOUND, carrying the
            // requested id.
            if (cursor == null){
                return new ExhibitorDetailsViewModel(ExhibitorDetailsViewModel.NOT_FOUND, mItemId);
            }

            if (!cursor.moveToFirst()) {
                return new ExhibitorDetailsViewModel(ExhibitorDetailsViewModel.NOT_FOUND, mItemId);
            }

            // Only the first row of the item query is read.
            ExhibitorDetailsViewModel vm = new ExhibitorDetailsViewModel(cursor);
            // Categories come from a second query. If it fails, the list is left empty or partial
            // rather than failing the whole load.
            List<ExhibitorDetailsViewModel.Category> categories = getCategories(contentResolver);
            vm.categoryList = categories;
            return vm;

        } catch (Exception e) {
            // Any exception while reading the row becomes an ERROR model. The finally block closes
            // the cursor on every path, including the early returns.
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return new ExhibitorDetailsViewModel(ExhibitorDetailsViewModel.ERROR, mItemId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private List<ExhibitorDetailsViewModel.Category> getCategories(ContentResolver contentResolver) {
        List<ExhibitorDetailsViewModel.Category> categories = new ArrayList<>();
        // Orders the categories by filter name, ascending, with LOCALIZED collation.
        Cursor cursor = contentResolver.query(FilterTable.buildGetFilterByItemId(mItemId), ExhibitorDetailsViewModel.CategoryColumn.PROJECTION, null, null, "filter_name  COLLATE LOCALIZED ASC ");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ExhibitorDetailsViewModel.Category category = new ExhibitorDetailsViewModel.Category(cursor);
                    categories.add(category);
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

}
