/*
 * Declares the SQLite poll table: its content URIs and MIME types, its CREATE and DROP statements,
 * and raw SELECT strings for one poll by poll id, the polls of one item, or the polls with no
 * item. Each query builder takes a caller-supplied comma-separated column list. The id queries
 * leave one "?" to bind, while the global query binds nothing. Item and global results come newest
 * start date first.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class PollTable extends BaseDatabaseTable {

    /**
     * Shared by the item and global queries. Rows left at the default start date of 0 sort last.
     */
    public static final String DEFAULT_SORT_CHRONOLOGICAL = PollColumns.START_DATE + " DESC";
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("poll").build();
    public static final Uri GLOBAL_POLL_URI = CONTENT_URI.buildUpon().appendPath("global").build();
    /**
     * Resolved once at class load through the inherited resources field, so that field must be
     * ready before this class is first touched.
     */
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_poll_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_poll_mimeType_item);

    // Static Builders

    public static final Uri buildPollForItemIdUri(final String itemId) {
        // Gives poll/item/{itemId} under the base URI. For example, itemId "42" ends in
        // .../poll/item/42. appendPath encodes the id as one segment.
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
    }

    public static final Uri buildPollForId(final String pollId) {
        // Gives poll/{pollId} with the id as one encoded segment.
        return CONTENT_URI.buildUpon().appendPath(pollId).build();
    }

	public static void createTable(final SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + Tables.POLL + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PollColumns.POLL_ID + " TEXT NOT NULL,"
                + PollColumns.POLL_NAME + "  TEXT, "
                +  PollColumns.USER_RESPONSE  + " TEXT ,"
                + PollColumns.ITEM_ID + " TEXT ,"
                + PollColumns.START_DATE + " INTEGER DEFAULT 0, "
                + PollColumns.END_DATE + " INTEGER DEFAULT 0, "
                + PollColumns.POLL_RESPONSE_COUNT + " INTEGER DEFAULT 0, "
                + PollColumns.POINTS + " INTEGER, "
                + PollColumns.OPTIONS + " TEXT ,"
                + PollColumns.RESPONSE_OPTIONS + " TEXT ,"
                + "UNIQUE (" + PollColumns.POLL_ID + ") ON CONFLICT REPLACE)"
        );
    }

	public static void dropTable(final SQLiteDatabase db) {
        // IF EXISTS lets this run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS "  + Tables.POLL );
    }

    public static String createPollByIdQuery(String fullColumns) {
        // The "?" takes the poll id. LIMIT 1 returns at most one row even though poll_id is
        // already unique.
        return "select distinct " + fullColumns + " from " + Tables.POLL  + " where  " + Tables.POLL + "." + PollColumns.POLL_ID + " =  ? "+ " limit 1" ;
    }

    public static String createPollByItemIdQuery(String fullColumns) {
        return "select distinct " + fullColumns + " from " + Tables.POLL  + " where  " +Tables.POLL  + "." + PollColumns.ITEM_ID + " =  ? " + "order by " + DEFAULT_SORT_CHRONOLOGICAL;
    }

    public static String createGlobalPollQuery(String fullColumns) {
        // Matches rows whose item_id was never set (NULL). There is no placeholder, so no
        // selection args are bound.
        return "select distinct " + fullColumns + " from " + Tables.POLL  + " where  " +Tables.POLL  + "." + PollColumns.ITEM_ID + " is  null " + "order by " + DEFAULT_SORT_CHRONOLOGICAL;
    }

    /**
     * Column names used by createTable, the queries and References.POLL_ID_HARD_REFERENCE.
     */
    public interface PollColumns {
        public static final String POLL_ID = "poll_id";
        public static final String POLL_NAME = "poll_name";
        public static final String ITEM_ID = "item_id";
        public static final String START_DATE = "poll_start_date";
        public static final String END_DATE = "poll_end_date";
        public static final String POINTS = "poll_points";
        public static final String OPTIONS = "poll_options";
        public static final String RESPONSE_OPTIONS = "poll_response_options";
        public static final String POLL_RESPONSE_COUNT = "poll_response_count";
        public static final String USER_RESPONSE = "poll_user_response";

    }
}
