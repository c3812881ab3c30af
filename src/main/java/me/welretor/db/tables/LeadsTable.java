/*
 * Declares the lead table, its URIs and its schema. A lead scanned on the device carries a temp id
 * first and later a server lead id, and each has its own index and URI. There is no UNIQUE key, so
 * the same lead id can sit in more than one row unless writers update rather than insert. Table
 * and indexes use IF NOT EXISTS, so createTable can run again on an existing database.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Captured leads. A lead scanned on the device has a temp id until the server gives it a lead id.
 */
public class LeadsTable extends BaseDatabaseTable {

    /**
     * The newest scan comes first: a lead scanned at 500 is listed before one scanned at 300.
     */
    public static final String DEFAULT_SORT = LeadsColumns.SCANNED_AT + " DESC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LEAD).build();

    /**
     * These strings are the stored column names. Renaming any of them changes the schema and needs
     * the table to be recreated.
     */
    public interface LeadsColumns {
        String LEAD_ID = "lead_id";
        String TEMP_ID = "lead_temp_id";
        String FIRST_NAME = "lead_first_name";
        String LAST_NAME = "lead_last_name";
        String UPDATED = "lead_updated";
        String IDENTIFIER = "lead_identifer";
        String SYNCED = "lead_synced";
        String IMAGE_URL = "lead_image_url";
        String TITLE = "lead_title";
        String USER_ID = "lead_user_id";
        String NOTES = "lead_notes";
        String EMAIL = "lead_email";
        String SCANNED_DATA = "lead_scanned_data";
        String IS_SYNCING = "lead_is_syncing";
        String SCANNED_AT = "lead_scanned_at";
        String TRY_NEXT_TIME = "lead_try_next_time";
        String SCAN_TYPE = "lead_scan_type";
        String SOURCE = "lead_source";
        String SYNC_RETRIES = "lead_sync_retries";
        String COMPANY = "lead_company";
        String CAPTURER_ID = "lead_capturer_id";
        String QUALIFICATION = "lead_qualification";
    }

    /**
     * The server lead id goes directly after CONTENT_URI.
     */
    public static Uri buildLeadForId(String leadId) {
        return CONTENT_URI.buildUpon().appendPath(leadId).build();
    }

    public static Uri buildLeadFortempId(String tempId) {
        // The temp id sits under its own segment, so it is never read as a server lead id.
        return CONTENT_URI.buildUpon().appendPath(PATH_LEAD_TEMP).appendPath(tempId).build();
    }

    /**
     * All synced leads plus the unsynced ones the current user captured
     */
    public static Uri buidLeadsListUri() {
        return CONTENT_URI.buildUpon().appendPath(PATH_ALL_EXCEPT_UNSYNCED).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // The flags and counters (synced, is_syncing, try_next_time, sync_retries) default to 0
        // when a row leaves them out. lead_id may be null until the server assigns one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.LEAD + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LeadsColumns.LEAD_ID + " TEXT,"
                + LeadsColumns.TEMP_ID + " TEXT,"
                + LeadsColumns.FIRST_NAME + " TEXT,"
                + LeadsColumns.LAST_NAME + " TEXT,"
                + LeadsColumns.UPDATED + " INTEGER DEFAULT 0,"
                + LeadsColumns.IDENTIFIER + " TEXT,"
                + LeadsColumns.SYNCED + " INTEGER DEFAULT 0,"
                + LeadsColumns.IMAGE_URL + " TEXT,"
                + LeadsColumns.TITLE + " TEXT,"
                + LeadsColumns.USER_ID + " TEXT,"
                + LeadsColumns.NOTES + " TEXT,"
                + LeadsColumns.EMAIL + " TEXT,"
                + LeadsColumns.SCANNED_DATA + " TEXT,"
                + LeadsColumns.IS_SYNCING + " INTEGER DEFAULT 0,"
                + LeadsColumns.SCANNED_AT + " INTEGER DEFAULT 0,"
                + LeadsColumns.TRY_NEXT_TIME + " INTEGER DEFAULT 0,"
                + LeadsColumns.SCAN_TYPE + " TEXT,"
                + LeadsColumns.SOURCE + " TEXT,"
                + LeadsColumns.SYNC_RETRIES + " INTEGER DEFAULT 0,"
                + LeadsColumns.COMPANY + " TEXT,"
                + LeadsColumns.CAPTURER_ID + " TEXT,"
                + LeadsColumns.QUALIFICATION + " TEXT)");
        // IF NOT EXISTS matches the table statement, so rerunning createTable raises no error.
        db.execSQL("CREATE INDEX IF NOT EXISTS lead_lead_id ON " + Tables.LEAD + "( " + LeadsColumns.LEAD_ID + " )");
        db.execSQL("CREATE INDEX IF NOT EXISTS lead_temp_id ON " + Tables.LEAD + "( " + LeadsColumns.TEMP_ID + " )");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LEAD);
    }
}
