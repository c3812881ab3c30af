package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import me.welretor.R;

import org.apache.commons.lang3.StringUtils;

public class BoothTable extends BaseDatabaseTable {

    /**
     * Query-parameter keys that the search URI builder below appends.
     */
    public static final String BOOTH_LEVEL = "BoothLevel";
    public static final String BOOTH_EXCLUDED_ID = "BoothExcludedId";
    /**
     * Sorts by the name column of items using the localized collation, so it works only in queries
     * that include a table or alias named items.
     */
    public static final String DEFAULT_SORT_ALPHA = "items.name COLLATE LOCALIZED";


    public static final Uri CONTENT_URI = BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH_BOOTH)
            .build();

    public static final String CONTENT_TYPE = resources.getString(R.string.provider_businesses_mimeType_dir);

    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_businesses_mimeType_item);

    public interface BoothColumns {
        String ID = "id";
        String LEFT = "left";
        String TOP = "top";
        String WIDTH = "width";
        String HEIGHT = "height";
        String LEVEL_ID = "level_id";
        String BOOTH_NAME = "booth_name";
    }

    public static Uri buildBoothById(String boothId) {
        return CONTENT_URI.buildUpon()
                .appendPath(boothId)
                .build();
    }

    public static Uri buildBoothByLevelId(String levelId) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(PATH_LEVEL)
                .appendPath(levelId)
                .build();
    }

    /**
     * Appends the query as a path segment and adds each filter only when it is not null, empty or
     * whitespace. Example: query A1, level 3 and a blank exclusion give
     * booth/search/A1?BoothLevel=3.
     */
    public static Uri buildBoothSearchByLevelIdWithExclusion(String query, String levelId, String excludeboothId) {
        Uri.Builder uriBuilder = CONTENT_URI
                .buildUpon()
                .appendPath(PATH_SEARCH)
                .appendPath(query);
        if (StringUtils.isNotBlank(levelId)) {
            uriBuilder.appendQueryParameter(BOOTH_LEVEL, levelId);
        }
        if (StringUtils.isNotBlank(excludeboothId)) {
            uriBuilder.appendQueryParameter(BOOTH_EXCLUDED_ID, excludeboothId);
        }
        return uriBuilder.build();
    }

    public static Uri buildBoothAll() {
        return CONTENT_URI.buildUpon()
                .appendPath(PATH_ALL)
                .build();
    }

    /**
     * Packs all ids into one segment through createIdsCSV, so an empty list gives booth/ids/0.
     */
    public static Uri buildBoothByExhibitorIds(List<String> itemIds) {
        return CONTENT_URI.buildUpon()
                .appendPath(PATH_IDS)
                .appendPath(createIdsCSV(itemIds))
                .build();
    }

    public static Uri buildBoothByItemId(String itemId) {
        return CONTENT_URI.buildUpon()
                .appendPath(PATH_ITEM)
                .appendPath(itemId)
                .build();
    }

    /**
     * Booths are unique by id, and inserting an id that already exists replaces the old row.
     * Position and size are stored as TEXT, so ordering by them in SQL compares text, not numbers.
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + PATH_BOOTH + " (" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BoothColumns.ID + " TEXT NOT NULL,"
                + BoothColumns.BOOTH_NAME + "  TEXT, "
                + BoothColumns.LEFT + " TEXT, "
                + BoothColumns.TOP + " TEXT, "
                + BoothColumns.WIDTH + " TEXT, "
                + BoothColumns.HEIGHT + " TEXT ,"
                + BoothColumns.LEVEL_ID + " TEXT ,"

                + "UNIQUE (" + BoothColumns.ID + ") ON CONFLICT REPLACE)");
    }

    /**
     * Does nothing when the table is absent.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + PATH_BOOTH);
    }

}
