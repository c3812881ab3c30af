/*
 * Stores or deletes one ItemRating in the ratings table off the main thread, then notifies
 * observers of the rated item's ratings. The Boolean result tells whether the write ran without an
 * exception.
 */
package me.welretor.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.image.Utils;
import me.welretor.model.ItemRating;
import me.welretor.util.DDLog;

/**
 * Writes the user's rating of an item into the ratings table, or removes it
 */
public class UpdateRatingTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = Utils.getLoggerTag(UpdateRatingTask.class);

    private final Context mContext;
    private final ItemRating mRating;
    private final boolean mDelete;

    /**
     * @param delete true to remove the rating (found by its id), false to store it
     */
    public UpdateRatingTask(Context context, ItemRating rating, boolean delete) {
        // The application context is kept when there is one, so the running task holds no
        // Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mRating = rating;
        mDelete = delete;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both the delete Uri and the stored row need the rating id, so a null rating or id gives
        // false before anything is written.
        if (mRating == null || mRating.getId() == null) {
            return false;
        }
        try {
            ContentResolver resolver = mContext.getContentResolver();
            if (mDelete) {
                resolver.delete(ItemRatingsTable.buildRatingForIdUri(mRating.getId()), null, null);
            } else {
                resolver.insert(ItemRatingsTable.CONTENT_URI, mRating.getContentValues());
            }
            // The change is announced only on the item's ratings Uri, and only when the rating
            // carries an item with an id.
            if (mRating.getItem() != null && mRating.getItem().getId() != null) {
                resolver.notifyChange(ItemRatingsTable.buildRatingsForItemUri(mRating.getItem().getId()), null);
            }
            return true;
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
