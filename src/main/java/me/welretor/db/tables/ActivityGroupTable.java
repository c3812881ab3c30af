/*
 * Declares the activity group table, its content URIs and its schema. A row is keyed by the pair
 * of group id and grouping id, so one group can be stored once per feed, and a repeated pair
 * replaces the older row. The index on grouping id and updated fits reading one feed newest first
 * with DEFAULT_SORT_UPDATED.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Activity feed groups. A group row belongs to the main feed when its grouping id is empty,
 * otherwise to the feed of a hashtag, a user or an item (the grouping id).
 */
public class ActivityGroupTable extends BaseDatabaseTable {

    /**
     * Segment put between CONTENT_URI and the grouping id, giving CONTENT_URI/grouping/<id>.
     */
    public static final String PATH_GROUPING = "grouping";

    /**
     * Newest first: a group updated at 200 is listed before one updated at 100.
     */
    public static final String DEFAULT_SORT_UPDATED = ActivityGroupColumns.UPDATED + " DESC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH_ACTIVITY_GROUP)
            .build();

    public interface ActivityGroupColumns {
        String ACTIVITY_GROUP_ID = "activity_group_id";
        String ACTIVITIES = "activities";
        String TYPE = "type";
        String VERB = "verb";
        String UPDATED = "updated";
        String NUMBER_ACTIVITY_GROUPED = "number_activity_grouped";
        String ACTIVITY_TYPE = "activity_type";
        String GROUPING_ID = "grouping_id";
    }

    public static Uri buildbyActivityGroupId(String activityGroupId) {
        return CONTENT_URI.buildUpon()
                .appendPath(activityGroupId)
                .build();
    }

    /**
     * The groups of the feed of a hashtag, a user or an item
     */
    public static Uri buildByGroupingIdUri(String groupingId) {
        return CONTENT_URI.buildUpon()
                .appendPath(PATH_GROUPING)
                .appendPath(groupingId)
                .build();
    }

    public static void createTable(SQLiteDatabase db) {
        // GROUPING_ID is NOT NULL with default '' so main feed rows take part in the UNIQUE key.
        // SQLite treats NULLs in a UNIQUE key as distinct, so NULL grouping ids would never
        // replace each other.
        db.execSQL("CREATE TABLE " + Tables.ACTIVITY_GROUP + " (" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ActivityGroupColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, "
                + ActivityGroupColumns.ACTIVITIES + " TEXT, "
                + ActivityGroupColumns.TYPE + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.VERB + " TEXT, "
                + ActivityGroupColumns.UPDATED + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.NUMBER_ACTIVITY_GROUPED + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.ACTIVITY_TYPE + " INTEGER DEFAULT 0, "
                + ActivityGroupColumns.GROUPING_ID + " TEXT NOT NULL DEFAULT '', "
                + "UNIQUE (" + ActivityGroupColumns.ACTIVITY_GROUP_ID + "," + ActivityGroupColumns.GROUPING_ID
                + ") ON CONFLICT REPLACE)");
        // The index is named after the table plus "_grouping_id". Its columns lead with grouping
        // id and then updated.
        db.execSQL("CREATE INDEX " + Tables.ACTIVITY_GROUP + "_" + ActivityGroupColumns.GROUPING_ID + " ON "
                + Tables.ACTIVITY_GROUP + "( " + ActivityGroupColumns.GROUPING_ID + ", "
                + ActivityGroupColumns.UPDATED + " )");
    }

    /**
     * IF EXISTS lets this run even when the table was never created.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ACTIVITY_GROUP);
    }
}
