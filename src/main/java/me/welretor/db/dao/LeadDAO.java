/*
 * Caches leads fetched from the server and queries the lead table for the content provider.
 * cacheAll converts the leads into one batch of provider operations, applies it and notifies
 * LeadsTable.CONTENT_URI. It then passes the data with the "leadcapture/leads" key to
 * BaseModel.getAndStoreMaxDate. The query methods each build a SELECT DISTINCT over lead from the
 * projection and append sortOrder verbatim as the ORDER BY expression.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Lead;

import org.apache.commons.lang3.StringUtils;

public class LeadDAO extends BaseDao {

	@Override
	public void cacheAll(Context context, List<? extends BaseModel> data, Object... args)
			throws Exception {
        ContentResolver mResolver = context.getContentResolver();
        RemoteContentHandler mHandler = new RemoteContentHandler();

        String mAuthority = context.getResources().getString(R.string.provider_authority);

        // The raw ArrayList cast requires parseLeads to return an ArrayList, otherwise a
        // ClassCastException is thrown.
        mResolver.applyBatch(mAuthority,
                (ArrayList) mHandler.parseLeads((List<Lead>) data));

        mResolver.notifyChange(LeadsTable.CONTENT_URI, null);
        // This runs after the batch and the notification, so it is reached only when applyBatch
        // did not throw.
        BaseModel.getAndStoreMaxDate(data, "leadcapture/leads");
	}

    @Override
    public String type() {
        // The returned name ends with a space, and any comparison against it must include that
        // space.
        return "Leads ";
    }


    /**
     * Returns the lead matching the given temp id.
     *
     * @param uri          Expects the temp_id
     * @param db           database instance
     */
    protected Cursor getLeadForTempId(Uri uri, String[] projection, String sortOrder,
                                      final SQLiteDatabase db) {
        String colums = DAOUtils.getColumsfromProj(projection);
        // The temp id skips isValidId, unlike getLeadForId, and is bound as a parameter instead.
        String temp_id = uri.getLastPathSegment();
        String where = "lead.lead_temp_id = ? ";
        String query = "SELECT distinct " + colums + " FROM lead WHERE " + where + " ORDER BY " + sortOrder;
        return db.rawQuery(query, new String[]{temp_id});

    }

    /**
     * Returns the lead whose lead_id matches.
     *
     * @param uri          Expects the id
     * @param db           database instance
     */
    protected Cursor getLeadForId(Uri uri, String[] projection, String sortOrder,
                                      final SQLiteDatabase db) {
        String colums = DAOUtils.getColumsfromProj(projection);
        Cursor cr = null;
        String id = uri.getLastPathSegment();
        // A rejected id gives null.
        if (!DAOUtils.isValidId(id)) {
            return cr;
        }

        String lead_where = "lead.lead_id = ? ";
        String leadQuery = "SELECT distinct " + colums + " FROM lead WHERE " + lead_where + " ORDER BY " + sortOrder;
        return db.rawQuery(leadQuery, new String[]{id});

    }

    /**
     * Returns the leads, optionally restricted by the given selection.
     *
     * @param selection         WHERE COLUMN =
     */
    protected Cursor getLeads(String[] projection,
                              String sortOrder,
                              String selection,
                              final SQLiteDatabase db) {

        String colums = DAOUtils.getColumsfromProj(projection);

        String query = "SELECT distinct " + colums + " FROM lead";

        String orderby = " ORDER BY " + sortOrder;

        // A null or empty selection returns every lead. Otherwise the selection is inserted as raw
        // WHERE text with no bind arguments. For example, "lead_id = 5" yields "... FROM lead
        // Where lead_id = 5 ORDER BY ...".
        if(StringUtils.isEmpty(selection))
        {

            query += orderby;
        } else {
            String where = " Where " + selection;
            query += where  + orderby;
        }

        return db.rawQuery(query , null);
    }

    /**
     * Returns all the synced leads plus the unsynced leads captured by the current user.
     */
    protected Cursor getLeadsExceptExUserUnsynced(Context context,String[] projection,
                                    String sortOrder, final SQLiteDatabase db) {

        final String colums = DAOUtils.getColumsfromProj(projection);
        String userId = StateManager.getUserId(context);

        // There are two branches: lead_synced = 1 for any capturer, or lead_synced = 0 only when
        // lead_capturer_id matches the current user. For example, with user 42 signed in, a lead
        // with lead_synced 0 captured by user 9 is left out.
        String query = "Select distinct "+ colums +  " from lead"
                +" where ( lead_synced =? ) "
                +" OR ( lead_synced =? AND lead_capturer_id =? ) " ;



        String orderby = " ORDER BY " + sortOrder;

        query += orderby;

        // The arguments "1", "0" and userId fill the three placeholders in order. userId+"" turns
        // the id into text, and a null id becomes "null".
        final Cursor cr = db.rawQuery(query , new String[]{ "1" , "0" ,userId+""});
        // The cursor is registered on LeadsTable.CONTENT_URI, so it is told of changes when
        // cacheAll notifies that Uri.
        cr.setNotificationUri(context.getContentResolver(), LeadsTable.CONTENT_URI);
        return cr;

    }

}
