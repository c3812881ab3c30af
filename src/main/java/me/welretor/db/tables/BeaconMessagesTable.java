package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Declares the beacon message table, the URIs for reading it by message id, for reading its
 * distinct UUIDs and for updating it, and its schema. beacon_message_id is unique, and a message
 * stored again replaces the existing row.
 */
public class BeaconMessagesTable extends BaseDatabaseTable {

    /**
     * Segment appended to CONTENT_URI to form the distinct-UUID URI.
     */
    public static final String PATH_UNIQUE_UUID = "unique_uuid";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BEACON_MESSAGES).build();

    public interface BeaconMessagesColumns {
        String BEACON_MESSAGE_ID = "beacon_message_id";
        String BEACON_ID = "beacon_id";
        String MAJOR_ID = "major_id";
        String MINOR_ID = "minor_id";
        String BEACON_MESSAGE_TYPE = "beacon_message_type";
        String SECONDS_TO_TRIGGER = "seconds_to_trigger";
        String NAME = "name";
        String TITLE = "title";
        String BODY = "body";
        String ACTION_BUTTON_TEXT = "action_button_text";
        String ACTION_BUTTON_LINK = "action_button_link";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String HAS_SEEN = "has_seen";
    }

    /**
     * The message id goes directly after CONTENT_URI.
     */
    public static Uri buildBeaconMesssageForIdUri(String beaconMessageId) {
        return CONTENT_URI.buildUpon().appendPath(beaconMessageId).build();
    }

    /**
     * The distinct beacon UUIDs of all the messages
     */
    public static Uri buildBeaconMesssageUniqueUUIDUri() {
        // Gives CONTENT_URI/unique_uuid, so this path segment cannot also serve as a message id
        // for buildBeaconMesssageForIdUri.
        return CONTENT_URI.buildUpon().appendPath(PATH_UNIQUE_UUID).build();
    }

    /**
     * Updates the messages selected by beacon id, major, minor (and times)
     */
    public static Uri buildUpdateBeaconUri() {
        // Built on BASE_CONTENT_URI with its own path rather than under CONTENT_URI, so it is a
        // separate URI from the message ones.
        return BASE_CONTENT_URI.buildUpon().appendPath(PATH_BEACON_UPDATE).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // ON CONFLICT REPLACE deletes the old row and inserts the new one. Any column the new
        // values leave out, has_seen included, falls back to its default 0, and the _ID changes.
        // Major and minor ids are stored as TEXT.
        db.execSQL("CREATE TABLE " + Tables.BEACON_MESSAGES + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BeaconMessagesColumns.BEACON_MESSAGE_ID + " TEXT NOT NULL,"
                + BeaconMessagesColumns.BEACON_ID + " TEXT,"
                + BeaconMessagesColumns.MAJOR_ID + " TEXT,"
                + BeaconMessagesColumns.MINOR_ID + " TEXT,"
                + BeaconMessagesColumns.BEACON_MESSAGE_TYPE + " INTEGER DEFAULT 0,"
                + BeaconMessagesColumns.SECONDS_TO_TRIGGER + " INTEGER DEFAULT 0,"
                + BeaconMessagesColumns.NAME + " TEXT,"
                + BeaconMessagesColumns.TITLE + " TEXT,"
                + BeaconMessagesColumns.BODY + " TEXT,"
                + BeaconMessagesColumns.ACTION_BUTTON_TEXT + " TEXT,"
                + BeaconMessagesColumns.ACTION_BUTTON_LINK + " TEXT,"
                + BeaconMessagesColumns.START_TIME + " INTEGER DEFAULT 0,"
                + BeaconMessagesColumns.END_TIME + " INTEGER DEFAULT 0,"
                + BeaconMessagesColumns.HAS_SEEN + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + BeaconMessagesColumns.BEACON_MESSAGE_ID + ") ON CONFLICT REPLACE)");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BEACON_MESSAGES);
    }
}
