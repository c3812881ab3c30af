/*
 * Caches the check-ins (showups) the server sends and reads them back per session. cacheAll keeps
 * only showups that have an item and a user and are not disabled. It turns them into provider
 * operations through RemoteContentHandler, applies them as one batch on the authority read from
 * resources, then notifies observers of the showup URI. cache wraps one object in a list and takes
 * the same path.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.ShowupTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Showup;

/**
 * Stores and reads the people who checked in at a session
 */
public class ShowUpDAO extends BaseDao {

    @Override
    public String type() {
        return "Showup";
    }

    @Override
    public void cacheAll(Context context, List<? extends BaseModel> list, Object... args) throws Exception {
        // A null or empty list returns before any resolver work, so no batch runs and no change is
        // notified.
        if (list == null || list.isEmpty()) {
            return;
        }
        List<Showup> showups = new ArrayList<>();
        for (BaseModel model : list) {
            // Any element that is not a Showup makes this cast throw ClassCastException, which
            // aborts the whole call.
            Showup showup = (Showup) model;
            // the item and user are needed for the row
            if (showup.getItem() != null && showup.getUser() != null && !showup.isDisabled()) {
                showups.add(showup);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        String authority = context.getResources().getString(R.string.provider_authority);
        RemoteContentHandler handler = new RemoteContentHandler();
        // The cast through the raw ArrayList only satisfies the compiler, and the list from
        // parseShowups is handed to applyBatch as it is.
        resolver.applyBatch(authority, (ArrayList<ContentProviderOperation>) (ArrayList) handler.parseShowups(showups));
        // Notifying after the batch means observers re-query only once the rows are written.
        resolver.notifyChange(ShowupTable.CONTENT_URI, null);
    }

    @Override
    public void cache(Context context, BaseModel data, Object... args) throws Exception {
        List<BaseModel> single = new ArrayList<>(1);
        single.add(data);
        cacheAll(context, single, args);
    }

    /**
     * The showups of the session whose id is the last path segment
     */
    protected Cursor getShowupsForItem(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String itemId = uri.getLastPathSegment();
        // An invalid id gives a null cursor rather than an empty one, so callers must check for
        // null.
        if (!DAOUtils.isValidId(itemId)) {
            return null;
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        // Only the session id is a bound argument. DISTINCT collapses rows that are equal in the
        // chosen columns.
        String query = "SELECT DISTINCT " + columns + " FROM showups WHERE session_id = ? ORDER BY " + sortOrder;
        return db.rawQuery(query, new String[]{itemId});
    }
}
