/*
 * Describes the local activity table: its content URIs and MIME types, its column names, the SQL
 * that creates it with two indexes, and the statement that drops it. Every URI builder starts from
 * CONTENT_URI. createTable must run before anything reads or writes the table, and it creates the
 * indexes itself right after the table.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;

public class ActivityTable extends BaseDatabaseTable {

    /**
     * Sorts newest first by created. Rows left at the default created value of 0 come after any
     * positive time.
     */
    public static final String DEFAULT_SORT_CREATED = ActivityColumns.CREATED + " DESC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH_ACTIVITY)
            .build();

    /**
     * Both MIME types are read from string resources when the class loads, through the shared
     * Resources in BaseDatabaseTable.
     */
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_activity_mimeType_dir);

    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_activity_mimeType_item);

    /**
     * Column names shared by the CREATE TABLE statement below and by the code that reads or writes
     * rows; renaming one here also changes the schema that createTable builds.
     */
    public interface ActivityColumns {
        String ACTIVITY_GROUP_ID = "activity_group_id";
        String ACTIVITY_ID = "activity_id";
        String CALL_TO_ACTION = "call_to_action";
        String CHECKIN_ASSOCIATIONS = "checkin_associations";
        String COMMENTS = "comments";
        String CREATED = "created";
        String IMAGES = "images";
        String LIKES = "likes";
        String METADATATAGS = "metadatatags";
        String MAPPING_ID = "mapping_id";
        String SOURCE_USER_ID = "source_user_id";
        String TARGET_DESCRIPTION = "target_description";
        String TARGET_ID = "target_id";
        String TARGET_IMAGE_URL = "target_image_url";
        String TARGET_NAME = "target_name";
        String TARGET_DATA_TYPE = "target_data_type";
        String TARGET_FACT = "target_fact";
        String TARGET_FACT_TYPE = "target_fact_type";
        String TARGET_ITEM_TYPE = "target_item_type";
        String TYPE = "type";
        String VERB = "verb";
        String ACTIVITY_CONTEXT = "activity_context";
        String NOTES = "notes";
        String HAS_USER_PERFORMED_CURRENT_ACTION = "has_user_performed_current_action";
        String IS_PROMOTED = "is_promoted";
    }

    public static Uri buildbyActivityId(String activityId) {
        return CONTENT_URI.buildUpon()
                .appendPath(activityId)
                .build();
    }

    /**
     * Gives activity/activity_group/<id>. The fixed segment before the id keeps this path distinct
     * from a plain activity-id path.
     */
    public static Uri buildbyActivityGroupId(String activityGroupId) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(PATH_ACTIVITY_GROUP)
                .appendPath(activityGroupId)
                .build();
    }

    /**
     * Gives activity/mapping_id/<id>.
     */
    public static Uri buildByMappingId(String mappingId) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(PATH_MAPPING_ID)
                .appendPath(mappingId)
                .build();
    }

    /**
     * A row is identified by its pair of activity id and group id. Inserting a pair that already
     * exists replaces the old row instead of failing, so an activity appears at most once per
     * group. created, has_user_performed_current_action and is_promoted default to 0, and
     * mapping_id must be present. source_user_id refers to the user_id column of the user table.
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + PATH_ACTIVITY + " (" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ActivityColumns.ACTIVITY_ID + " TEXT NOT NULL, "
                + ActivityColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, "
                + ActivityColumns.CREATED + " INTEGER DEFAULT 0, "
                + ActivityColumns.CALL_TO_ACTION + " TEXT, "
                + ActivityColumns.CHECKIN_ASSOCIATIONS + " TEXT, "
                + ActivityColumns.COMMENTS + " TEXT, "
                + ActivityColumns.IMAGES + " TEXT, "
                + ActivityColumns.LIKES + " TEXT, "
                + ActivityColumns.METADATATAGS + " TEXT, "
                + ActivityColumns.MAPPING_ID + " INTEGER NOT NULL, "
                + ActivityColumns.SOURCE_USER_ID + " INTEGER REFERENCES " + PATH_USER + "(user_id), "
                + ActivityColumns.TARGET_DESCRIPTION + " TEXT, "
                + ActivityColumns.TARGET_ID + " TEXT, "
                + ActivityColumns.TARGET_IMAGE_URL + " TEXT, "
                + ActivityColumns.TARGET_NAME + " TEXT, "
                + ActivityColumns.TARGET_DATA_TYPE + " TEXT, "
                + ActivityColumns.TARGET_FACT + " TEXT, "
                + ActivityColumns.TARGET_FACT_TYPE + " TEXT, "
                + ActivityColumns.TARGET_ITEM_TYPE + " TEXT, "
                + ActivityColumns.TYPE + " TEXT, "
                + ActivityColumns.VERB + " TEXT, "
                + ActivityColumns.ACTIVITY_CONTEXT + " TEXT, "
                + ActivityColumns.NOTES + " TEXT, "
                + ActivityColumns.HAS_USER_PERFORMED_CURRENT_ACTION + " INTEGER DEFAULT 0, "
                + ActivityColumns.IS_PROMOTED + " INTEGER DEFAULT 0, "
                + "UNIQUE (" + ActivityColumns.ACTIVITY_ID + "," + ActivityColumns.ACTIVITY_GROUP_ID + ") ON CONFLICT REPLACE)");
        createIndex(sqLiteDatabase);
    }

    /**
     * Does nothing when the table is absent.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + PATH_ACTIVITY);
    }

    /**
     * Creates two indexes, on (activity_group_id, activity_id) and on (source_user_id, type). The
     * statements lack IF NOT EXISTS, so they fail if the indexes already exist. This private
     * method runs only from createTable, right after the table is created, and SQLite drops the
     * indexes along with the table in dropTable.
     */
    private static void createIndex(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE INDEX  " + PATH_ACTIVITY + "_" + ActivityColumns.ACTIVITY_GROUP_ID + " ON "
                + PATH_ACTIVITY + "( "
                + ActivityColumns.ACTIVITY_GROUP_ID + "," + ActivityColumns.ACTIVITY_ID + " )");
        sqLiteDatabase.execSQL("CREATE INDEX  " + PATH_ACTIVITY + "_" + ActivityColumns.SOURCE_USER_ID + " ON "
                + PATH_ACTIVITY + "( "
                + ActivityColumns.SOURCE_USER_ID + " , "
                + ActivityColumns.TYPE + " )");
    }
}
