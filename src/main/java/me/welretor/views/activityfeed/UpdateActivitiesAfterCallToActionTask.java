/*
 * Runs off the main thread to copy a targeted offer's call-to-action onto stored activities that
 * share its target id and type. It scans all activity rows newest first and builds one insert for
 * each match, carrying the new call-to-action, and posts an ActivityGroupModifiedEvent per match.
 * All inserts are then applied as a single batch. Afterwards, observers of the group table and of
 * the offer's group URI are notified.
 */
package me.welretor.views.activityfeed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class UpdateActivitiesAfterCallToActionTask extends AsyncTask<ActivityFeedItem, Void, Void>{

    private static final String TAG = LogUtils.getTag(UpdateActivitiesAfterCallToActionTask.class);
	private Context mContext;
	public UpdateActivitiesAfterCallToActionTask(Context context)
	{
		mContext = context;
	}
	@Override
	protected Void doInBackground(ActivityFeedItem... params) {
		
		// Only the first parameter is used. Its target id must be a numeric string, because
		// Integer.parseInt is run on it for every row.
		ActivityFeedItem targetedOffer =  params[0];

		Gson gson = Utils.createGsonParser();

		// A null selection returns every activity row, and "created DESC" visits them newest
		// first.
		Cursor cursor = mContext.getContentResolver().query(ActivityTable.CONTENT_URI, UtilCursor.IActivityQuery.PROJECTION, null, null, "created DESC");
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			// Columns 11 and 18 of the projection hold the target id and the item type
			if (cursor.getInt(11) == Integer.parseInt(targetedOffer.getTarget().getId())) {
				if (cursor.getInt(18) == targetedOffer.getType().ordinal()) {
				    // The item is rebuilt from the row with the same Gson parser that later
				    // serializes it in getContentValues.
				    ActivityFeedItem newItem = new ActivityFeedItem(cursor, gson);
				    newItem.setCallToAction(targetedOffer.getCallToAction());
					operations.add(
                            ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI)
                                                    .withValues(newItem.getContentValues(gson))
                                                    .build());
					// The event is posted per matching row before the batch is applied, so
					// subscribers can receive it before the write lands.
					EventBus.getDefault().post(new ActivityGroupModifiedEvent(newItem.getActivityGroupId()));
				}
			}

			cursor.moveToNext();
		}
		cursor.close();

        String authority = mContext.getResources().getString(R.string.provider_authority);
        // A batch failure is only logged and not rethrown, so the change notifications below still
        // fire.
        try {
            mContext.getContentResolver().applyBatch(authority, operations);
        } catch (RemoteException e) {
            DDLog.e(TAG,e.getLocalizedMessage(), e);
        } catch (OperationApplicationException e) {
            DDLog.e(TAG,e.getLocalizedMessage(), e);
        }

        mContext.getContentResolver().notifyChange(ActivityGroupTable.CONTENT_URI, null);
        // The group-scoped URI comes from the offer's own activity group id, not from the matched
        // rows' group ids.
        mContext.getContentResolver().notifyChange(ActivityTable.buildbyActivityGroupId(targetedOffer.getActivityGroupId()), null);
		
		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
