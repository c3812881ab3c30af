/*
 * Reads one bookmarks row into a name, a picture URL and a summary; the summary falls back to the
 * item's time period when the item has no text summary but has both dates.
 */
package me.welretor.ui.bookmarks;

import android.database.Cursor;

import java.util.Date;

import me.welretor.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of the bookmarks list, read from a cursor of {@link BookmarksQuery#PROJECTION}: the item's name, its
 * picture, and as summary its own summary or, for a session without one, its time.
 */
public class Bookmark {

    /**
     * The named indices must match the positions in PROJECTION; only the columns read here have
     * one.
     */
    public interface BookmarksQuery {
        String[] PROJECTION = {
                "items._id",            /* 0 */
                "items.id",             /* 1 */
                "items.name",           /* 2 */
                "items.image_url",      /* 3 */
                "items.summary",        /* 4 */
                "items.start_date",     /* 5 */
                "items.end_date",       /* 6 */
                "items.list_id",        /* 7 */
                "list.name",            /* 8: the section */
        };

        int NAME = 2;
        int IMAGE_URL = 3;
        int SUMMARY = 4;
        int START_DATE = 5;
        int END_DATE = 6;
    }

    private final String mName;
    private final String mImageUrl;
    private final String mSummary;

    public Bookmark(Cursor cursor) {
        mName = cursor.getString(BookmarksQuery.NAME);
        mImageUrl = cursor.getString(BookmarksQuery.IMAGE_URL);
        String summary = cursor.getString(BookmarksQuery.SUMMARY);
        // A null date reads as 0, which the check below treats as absent.
        long start = cursor.isNull(BookmarksQuery.START_DATE) ? 0 : cursor.getLong(BookmarksQuery.START_DATE);
        long end = cursor.isNull(BookmarksQuery.END_DATE) ? 0 : cursor.getLong(BookmarksQuery.END_DATE);
        // A text summary always wins; the period is built only when both start and end are set, so
        // an item with one date keeps its blank summary.
        if (StringUtils.isBlank(summary) && start != 0 && end != 0) {
            summary = DateUtils.getPeriod(new Date(start), new Date(end));
        }
        mSummary = summary;
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getSummary() {
        return mSummary;
    }
}
