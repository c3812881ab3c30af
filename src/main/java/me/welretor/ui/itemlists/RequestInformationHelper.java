/*
 * Sets the requested-information flag on one stored item off the main thread. A background task
 * reads the item row through the content resolver and writes it back with the new flag. It then
 * notifies the item URI and the item-list and agenda-list URIs built from the item's id, so
 * cursors watching them reload. A missing or empty row ends the task with no write.
 */
package me.welretor.ui.itemlists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Arrays;

import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;

public class RequestInformationHelper {
	public static void updateItem(Context context, String itemId, boolean hasRequestedInformation) {
		new ContentProviderTask(context, hasRequestedInformation).execute(itemId);
	}

	private static class ContentProviderTask extends AsyncTask<String, Void, Void> {
		private Context mContext;
		private boolean mHasRequestedInformation;

		public ContentProviderTask(Context context, boolean hasRequestedInformation) {
			mContext = context;
			mHasRequestedInformation = hasRequestedInformation;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Only the first id is read; updateItem always passes exactly one.
			String itemId = params[0];

			Uri uri = ItemTable.buildItemUri(itemId);

			Cursor cursor = mContext.getContentResolver().query(uri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			final Item item = new Item(cursor, false);
			// The cursor is closed as soon as the Item is built, before the row is written back.
			cursor.close();
			item.setHasRequestedInformation(mHasRequestedInformation);
			ContentResolver contentResolver = mContext.getContentResolver();
			contentResolver.insert(uri, item.getContentValues(true));
			contentResolver.notifyChange(uri, null);

			Uri ituri = ItemTable.buildItemListUri(Arrays.asList(item.getId()));
			contentResolver.notifyChange(ituri, null);
			Uri myAgendaUri = ItemTable.buildAgendaItemListUri(Arrays.asList(item.getId()));
			contentResolver.notifyChange(myAgendaUri, null);
			return null;
		}
	}

}
