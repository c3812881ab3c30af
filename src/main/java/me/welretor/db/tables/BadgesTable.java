package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Declares the badge table, its content URI and its schema. badge_id is unique, so storing a badge
 * again replaces its whole row.
 */
public class BadgesTable extends BaseDatabaseTable {

    /**
     * Sorts by display order, then by name with Android's locale-aware collation. Two badges with
     * order 0 are ordered by name, before any badge with order 1.
     */
    public static final String DEFAULT_SORT = BadgesColumns.DISPLAY_ORDER + " ASC, " + BadgesColumns.NAME + " COLLATE LOCALIZED";

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_BADGE).build();

    public interface BadgesColumns {
        String BADGE_ID = "badge_id";
        String NAME = "name";
        String DESCRIPTION = "badge_description";
        String IMAGE_URL = "badge_image_url";
        String DISABLED_IMAGE_URL = "badge_disabled_image_url";
        String DISPLAY_ORDER = "badges_display_order";
    }

    public static Uri buildByIdUri(String badgeId) {
        return CONTENT_URI.buildUpon().appendPath(badgeId).build();
    }

    /**
     * DISPLAY_ORDER defaults to 0, so badges stored without an order sort first under the
     * ascending DEFAULT_SORT.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.BADGES + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BadgesColumns.BADGE_ID + " TEXT NOT NULL,"
                + BadgesColumns.NAME + " TEXT,"
                + BadgesColumns.DESCRIPTION + " TEXT,"
                + BadgesColumns.IMAGE_URL + " TEXT,"
                + BadgesColumns.DISABLED_IMAGE_URL + " TEXT,"
                + BadgesColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + BadgesColumns.BADGE_ID + ") ON CONFLICT REPLACE)");
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.BADGES);
    }
}
