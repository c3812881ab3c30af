/*
 * Stores item ratings received from the server and reads them back joined with their user and item
 * rows. cacheAll turns the ItemRating list into provider operations through RemoteContentHandler,
 * applies them as one batch under the app's provider authority and notifies
 * ItemRatingsTable.CONTENT_URI. Both queries keep only rows with a non-zero is_complete.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.model.BaseModel;
import me.welretor.model.ItemRating;

public class ItemRatingsDAO extends BaseDao {

	@Override
	public String type() {
		return "ItemRating";
	}
	
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... args)
            throws Exception {
        ContentResolver mResolver = context.getContentResolver();
        String mAuthority = context.getResources().getString(R.string.provider_authority);
        RemoteContentHandler mHandler = new RemoteContentHandler();

        // The raw ArrayList cast requires parseItemRatings to return an ArrayList, otherwise a
        // ClassCastException is thrown. Notification happens only after applyBatch returns without
        // throwing.
        mResolver.applyBatch(mAuthority,
                (ArrayList) mHandler.parseItemRatings((List<ItemRating>) data));

        mResolver.notifyChange(ItemRatingsTable.CONTENT_URI, null);

    }
	
	/**
	 * Get the recent item_ratings
	 */
	protected Cursor getItemRatings(String[] projection, String sortOrder,
			                          final SQLiteDatabase db) {
		String cols = DAOUtils.getColumsfromProj(projection);

        String where = "is_complete != 0 ";

		// The LEFT joins keep ratings whose user or item row is missing; the joined columns are
		// NULL for those ratings.
		String query = "SELECT distinct " + cols
                + " FROM item_ratings LEFT OUTER JOIN user ON item_ratings.user_id = user.user_id"
                + " LEFT OUTER JOIN items ON item_ratings.item_id = items.id where " + where;
		query = query + " order by " + sortOrder;
		return db.rawQuery(query, null);
	}


    /**
     * Get the item_ratings for a specific item id, the current user's rating first
     *
     * @param uri       Expects itemid as param
     */
    protected Cursor getItemRatingsForItem(Uri uri, String[] projection,
                                  String sortOrder, final SQLiteDatabase db) {
        String id = uri.getLastPathSegment();

        Cursor cr = null;

        // A rejected id gives null.
        if (!DAOUtils.isValidId(id)) {
            return cr;
        }

        String cols = DAOUtils.getColumsfromProj(projection);
        // The current user's id is written into a CASE that gives 0 for that user's rating and 1
        // for the others. Ordering by it first puts the own rating on top, and sortOrder breaks
        // ties. For example, with user 7 signed in, user 7's rating precedes user 3's.
        String userFirstCase = "case when "+ StateManager.getUserId(WelreTorApplication.getInstance())+"=user.user_id then 0 else 1 end";
        String where = "item_ratings.item_id = ?";

        String query = "SELECT distinct " + cols
                + " FROM item_ratings LEFT OUTER JOIN user ON item_ratings.user_id = user.user_id"
                + " LEFT OUTER JOIN items ON item_ratings.item_id = items.id where "
                + where + " and is_complete != 0 ";
        query = query + " order by " + userFirstCase + " , " +sortOrder;

        // get results
        cr = db.rawQuery(query, new String[] { id });
        return cr;
    }

}
