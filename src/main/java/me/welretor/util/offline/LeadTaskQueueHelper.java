/*
 * Treats the leads content provider as a persistent task queue: each lead row with lead_synced = 0
 * for the logged-in user's capturer id is a pending task. One instance is kept in a static field.
 * Adding, or updating with shouldSync, starts CacheBoundService, which calls peek to take leads in
 * order of their next try time; construction also starts it when unsynced rows already exist.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import me.welretor.StateManager;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.offline.PerisitantTask;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.StringUtils;

public class LeadTaskQueueHelper implements PerisitantTask<Lead> {

    private Context mContext;
    private static LeadTaskQueueHelper instance;

    private LeadTaskQueueHelper(Context context) {
        this.mContext = context;
        instance = this;
        if (size() > 0) {
            startService();
        }
    }

    public static LeadTaskQueueHelper create(Context context, Gson gson) {
        // An existing instance is returned as is, so the context of later calls is ignored.
        return instance == null ? new LeadTaskQueueHelper(context) : instance;
    }

    public void update(Lead lead, boolean shouldSync) {

        String selection;
        String[] selectionArgs;

        // A lead already created on the server is matched by lead_id; one that is not is matched
        // by its temp id.
        if (StringUtils.isNotEmpty(lead.getId())) {
            selection = String.format("%s = ?", "lead_id");
            selectionArgs = new String[]{lead.getId()};
        } else {
            selection = String.format("%s = ?", "lead_temp_id");
            selectionArgs = new String[]{String.valueOf(lead.getTempId())};
        }

        mContext.getContentResolver().update(
                LeadsTable.CONTENT_URI,
                Lead.getContentValuesForLead(lead),
                selection,
                selectionArgs);
        if (shouldSync)
            startService();
    }

    @Override
    public void add(Lead lead) {
        Uri uri = LeadsTable.buildLeadFortempId("" + lead.getTempId());
        mContext.getContentResolver().insert(uri, Lead.getContentValuesForLead(lead));
        startService();
    }

    @Override
    public void remove(Lead lead) {
        Uri uri = LeadsTable.buildLeadFortempId("" + lead.getTempId());
        // The row is overwritten only while it is still unsynced; a row already marked synced is
        // left untouched.
        mContext.getContentResolver().update(
                uri,
                Lead.getContentValuesForLead(lead),
                "lead_temp_id = ? and lead_synced = 0 ",
                new String[]{String.valueOf(lead.getTempId())});
    }

    @Override
    public int size() {
        int size = 0;
        // When logged out the count is 0 and no query is made.
        if (StateManager.isLoggedIn(mContext)) {
            String userId = StateManager.getUserId(mContext);
            Cursor ct = mContext.getContentResolver().query(LeadsTable.CONTENT_URI,
                    new String[]{"lead._id"},
                    " lead_synced =0 and lead_capturer_id = ?",
                    new String[]{String.valueOf(userId)},
                    null);
            if (ct != null) {
                size = ct.getCount();
                ct.close();
            }
        }
        return size;
    }

    @Override
    public Lead peek() {
        String userId = StateManager.getUserId(mContext);

        // Leads already syncing are skipped, and "LIMIT 1" in the sort order returns only the row
        // with the earliest lead_try_next_time. Returns null when nothing matches.
        Cursor ct = mContext.getContentResolver().query(LeadsTable.CONTENT_URI,
                UtilCursor.ILeadsQuery.PROJECTION, "lead_synced =0 and " +
                        "lead_is_syncing =0 and " +
                        "lead_capturer_id = ?",
                new String[]{String.valueOf(userId)},
                "lead_try_next_time LIMIT 1");

        Lead lead = null;

        if (ct != null && ct.moveToFirst()) {
            lead = new Lead(ct);
        }
        if (ct != null) {
            ct.close();
        }

        return lead;
    }

    /**
     * Each call sends another intent; IntentService handles them one after another on its worker
     * thread.
     */
    private void startService() {
        Intent intent = new Intent(mContext, CacheBoundService.class);
        mContext.startService(intent);
    }
}
