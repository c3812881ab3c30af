package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Declares the item ratings table, its URIs and its schema. A rating is keyed by rating_id, and
 * storing it again replaces the row. Ratings are addressed either by item, as CONTENT_URI/<item
 * path>/<item id>, or by rating id directly under CONTENT_URI.
 */
public class ItemRatingsTable extends BaseDatabaseTable {

    /**
     * The table-qualified column keeps ORDER BY unambiguous when the query joins another table
     * that has an updated column. The newest rating comes first.
     */
    public static final String DEFAULT_SORT = "item_ratings." + ItemRatingsColumns.UPDATED + " DESC";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_RATINGS).build();

    public interface ItemRatingsColumns {
        String RATING_ID = "rating_id";
        String ITEM_ID = "item_id";
        String USER_ID = "user_id";
        String RATING = "rating";
        String COMMENTS = "comments";
        String UPDATED = "updated";
        String IS_DISABLED = "is_disabled";
    }

    /**
     * The item path segment keeps an item id from being read as a rating id.
     */
    public static Uri buildRatingsForItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(PATH_ITEM).appendPath(itemId).build();
    }

    public static Uri buildRatingForIdUri(String ratingId) {
        return CONTENT_URI.buildUpon().appendPath(ratingId).build();
    }

    public static void createTable(SQLiteDatabase db) {
        // is_disabled defaults to 0, so ratings stored without it count as enabled. Rating and
        // updated also default to 0.
        db.execSQL("CREATE TABLE " + Tables.ITEM_RATINGS + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ItemRatingsColumns.RATING_ID + " TEXT NOT NULL,"
                + ItemRatingsColumns.ITEM_ID + " TEXT,"
                + ItemRatingsColumns.USER_ID + " TEXT,"
                + ItemRatingsColumns.RATING + " INTEGER DEFAULT 0,"
                + ItemRatingsColumns.COMMENTS + " TEXT,"
                + ItemRatingsColumns.UPDATED + " INTEGER DEFAULT 0,"
                + ItemRatingsColumns.IS_DISABLED + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + ItemRatingsColumns.RATING_ID + ") ON CONFLICT REPLACE)");
        // Index on item_id for reading the ratings of one item.
        db.execSQL("CREATE INDEX item_ratings_item_id ON " + Tables.ITEM_RATINGS + "( " + ItemRatingsColumns.ITEM_ID + " )");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ITEM_RATINGS);
    }
}
