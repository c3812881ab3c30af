/*
 * Reads item rows for a content provider and caches single items written back through it. Each
 * id-based method takes a request Uri and pulls an id, and for searches a query text, from its
 * path. It checks the id with DAOUtils.isValidId, runs one SQL query on the given SQLiteDatabase
 * and returns the Cursor, or null when the id is rejected. Items are joined to the list,
 * filter_reference and filter tables so that agenda queries can be narrowed by applied filters, a
 * start-date window and, when a cloud config setting is on, the user's favorite item ids. cache
 * writes one Item through the ContentResolver and notifies observers of both its item Uri and its
 * complete-item Uri.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Item;
import me.welretor.model.ListSortOrder;
import me.welretor.model.ListType;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * For Item provider table
 *
 */
public class ItemDAO extends BaseDao {
    @Override
    public String type() {
        return "Item";
    }

    @Override
    public void cache(Context context, BaseModel data, Object... args)
            throws Exception {

        // data is cast to Item, so callers must pass an Item or a ClassCastException is thrown.
        // The row is inserted at the item's own Uri with getContentValues(true).
        ContentResolver mResolver = context.getContentResolver();
        mResolver.insert(ItemTable.buildItemUri(data.getId()),
                ((Item) data).getContentValues(true));

        // Both the item Uri and the complete-item Uri are notified, so cursors registered on
        // either one get a change signal.
        mResolver.notifyChange(ItemTable.buildItemUri(data.getId()), null);
        mResolver.notifyChange(ItemTable.buildItemCompleteUri(data.getId()),
                null);

    }

    /**
     * Get all list_items for a given list
     *
     * @param uri        Expects one segment, the list id
     * @param db         database instance
     */
    protected Cursor getItemByListId(Uri uri, String[] projection,
                                     String sortOrder, final SQLiteDatabase db) {
        String id = uri.getLastPathSegment();

        Cursor cr = null;

        // A missing last segment, or one rejected by isValidId, returns null rather than an empty
        // cursor, so callers must null-check the result.
        if (id == null || !DAOUtils.isValidId(id)) {
            return cr;
        }

        // Make sure order by is not empty
        if (StringUtils.isBlank(sortOrder)) {
            // With no caller sort order, the list's stored sort value decides the order. Its int
            // is passed to ItemTable.getSortOrder. When no list row exists, the ordinal of
            // ALPHABETICAL is used instead.
            Cursor listResp = db
                    .query("list",
                            new String[]{"sort"},
                            "list_id = '" + id + "'", null, null,
                            null, null);
            int sort;
            if (listResp != null && listResp.moveToFirst()) {
                sort = listResp.getInt(0);
            } else {
                sort = ListSortOrder.ALPHABETICAL.ordinal();
            }
            // The lookup cursor is closed before the main query runs, whether or not a row was
            // found.
            if (listResp != null)
                listResp.close();
            sortOrder = ItemTable.getSortOrder(sort);
        }

        // get all complete items
        String where = "list_id = ? AND complete != 0";
        // sortOrder is never blank at this point, so the appended ORDER BY clause always has an
        // expression.
        String orderBy = " order by " + sortOrder;
        String cols = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT Distinct " + cols + " FROM items where " + where;
        query = query + orderBy;
        // execute query
        cr = db.rawQuery(query, new String[]{id});
        return cr;
    }

    /**
     * Search given business for given query and return the results
     *
     * @param uri        Expects two segments, the subject_id and the query
     * @param db         database instance
     */
    protected Cursor searchBusiness(Uri uri, String[] projection,
                                    String sortOrder, final SQLiteDatabase db) {
        // Path segment 2 holds the id and segment 4 holds the search text. A Uri with fewer than
        // five segments makes get throw IndexOutOfBoundsException.
        List<String> segments = uri.getPathSegments();
        String id = segments.get(2);
        String query = segments.get(4);

        Cursor cr = null;

        if (id == null || !DAOUtils.isValidId(id)) {
            return cr;
        }

        // Make sure query is not empty
        if (StringUtils.isBlank(query)) {
            // Blank search text becomes "", so wildQuery is "%%". That matches every row whose
            // description or name is non-null.
            query = "";
        }

        String selection = "list_id = ? AND complete != 0 AND ( description LIKE ? OR name LIKE ? )";
        // Example: the text "cafe" becomes "%cafe%" and matches either column containing it.
        // SQLite LIKE ignores case for ASCII letters.
        String wildQuery = "%" + query + "%";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("items");

        // Select the item
        cr = sQB.query(db, projection, selection,
                new String[]{id, wildQuery, wildQuery}, null, null, sortOrder);
        return cr;
    }

    /**
     * Get item for given item id
     *
     * @param uri        Expects one segment, the item id
     * @param db         database instance
     */
    protected Cursor getItemById(Uri uri, String[] projection,
                                 final SQLiteDatabase db) {
        Cursor cr = null;
        String id = uri.getLastPathSegment();
        // A rejected id gives null.
        if (!DAOUtils.isValidId(id)) {
            return cr;
        }
        // Any non-zero complete value passes here, while getCompleteItem requires exactly 1.
        String where = "id = ? and complete != 0";
        String cols = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + cols + " FROM items where " + where;
        // execute query
        cr = db.rawQuery(query, new String[]{id});
        return cr;
    }

    protected Cursor getMultipleItemByIds(Uri uri, String[] projection,
                                          String sortOrder, final SQLiteDatabase db) {
        String ids = uri.getLastPathSegment();
        // The last segment is a comma-separated id list. For example, "4,9,12" splits into three
        // ids bound to three placeholders. A single invalid id makes the whole call return null.
        String id[] = ids.split(",");

        Cursor cr = null;

        for (int i = 0; i < id.length; i++)
            if (!DAOUtils.isValidId(id[i])) {
                return cr;
            }

        // Only rows with complete equal to 1 are kept, and rows whose type equals the AGENDA
        // ordinal are excluded. The ordinal is written into the SQL as a number.
        String where = "id IN ("
                + DAOUtils.makePlaceholders(id.length) + ") AND "
                + "complete = " + "1 AND "
                + "type != " + ListType.AGENDA.ordinal();
        // sortOrder is appended verbatim, so callers must supply a valid ORDER BY expression.
        String orderBy = " order by " + sortOrder;
        String colums = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + colums + " FROM items"
                + " LEFT OUTER JOIN list ON items.list_id = list.list_id where "
                + where;

        query = query + orderBy;
        // The split array doubles as the bind arguments and matches makePlaceholders(id.length)
        // one to one.
        cr = db.rawQuery(query, id);
        return cr;
    }

    /**
     * Get the agenda items for the given comma separated item ids
     *
     * @param uri        Expects one segment, the item ids
     * @param db         database instance
     */
    protected Cursor getMultipleAgendaByIds(Uri uri, String[] projection,
                                            String sortOrder, final SQLiteDatabase db) {
        String ids = uri.getLastPathSegment();
        String id[] = ids.split(",");

        Cursor cr = null;

        for (int i = 0; i < id.length; i++)
            if (!DAOUtils.isValidId(id[i])) {
                return cr;
            }

        // Same checks as getMultipleItemByIds, except only rows whose type equals the AGENDA
        // ordinal are kept.
        String where = "id IN ("
                + DAOUtils.makePlaceholders(id.length) + ") AND "
                + "complete = " + "1 AND "
                + "type = " + ListType.AGENDA.ordinal();
        String orderBy = " order by " + sortOrder;
        String colums = DAOUtils.getColumsfromProj(projection);
        // The joins to filter_reference and filter can give one row per filter link. GROUP BY
        // items.id collapses these to one row per item, and it must come before the appended ORDER
        // BY.
        String query = "SELECT distinct " + colums + " FROM items"
                + " LEFT OUTER JOIN list ON items.list_id = list.list_id"
                + " LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id"
                + " LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id"
                + " where "
                + where + " GROUP BY items.id";

        query = query + orderBy;
        cr = db.rawQuery(query, id);
        return cr;
    }

    /**
     * Get all agenda items for a given list
     *
     * @param uri        Expects one segment, the list id
     * @param db         database instance
     */
    protected Cursor getAgendaByTopicId(Uri uri, String[] projection,
                                        final SQLiteDatabase db) {
        String id = uri.getLastPathSegment();
        Cursor cr = null;

        if (id == null || !DAOUtils.isValidId(id)) {
            return cr;
        }

        // Items with a null start_date sort last, because the CASE gives them 1. The rest sort by
        // start_date, then end_date, then name using the LOCALIZED collation.
        String sortOrder = "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED";

        List<String> filterTrackIDs = new ArrayList<>();

        // Get all tracks applied to this list
        Cursor appliedFilterTrack = db.query("filter",
                new String[]{"filter_id"},
                "filer_is_applied= ? AND list_id =  ? ",
                new String[]{"1", id}, null, null, null);

        // Put all track IDs into an array
        while (appliedFilterTrack.moveToNext()) {
            filterTrackIDs.add(appliedFilterTrack.getString(0));
        }

        if (appliedFilterTrack != null) {
            appliedFilterTrack.close();
        }

        //Format tracks into where statement
        String filterTracks = null;
        // Each applied filter id gets one placeholder in the subquery. For example, two applied
        // filters give IN (?,?).
        if (!filterTrackIDs.isEmpty()) {
            filterTracks = "items.id in (select filter_reference.item_id from filter_reference where filter_reference.filter_id IN ("
                    + DAOUtils.makePlaceholders(filterTrackIDs.size()) + "))";
        }
        // With no applied filters the fragment is "", so no filter condition is added.
        if (!StringUtils.isEmpty(filterTracks)) {
            filterTracks = " AND  ( " + filterTracks + " ) ";
        } else {
            filterTracks = "";
        }

        // Both the StartTime and EndTime query parameters are required. Long.valueOf throws
        // NumberFormatException when either one is missing or not a number.
        long StartTimeMax = Long.valueOf(uri.getQueryParameter("StartTime"));
        long EndTimeMin = Long.valueOf(uri.getQueryParameter("EndTime"));

        String Time = "";

        // The window applies only when both values are non-zero. For example, StartTime=100 and
        // EndTime=200 adds start_date BETWEEN 100 AND 200, which includes both ends.
        if (StartTimeMax != 0 && EndTimeMin != 0) {
            Time = " AND ( start_date BETWEEN " + StartTimeMax + " AND " + EndTimeMin + " ) ";
        }

        // The list id is written into the SQL, so the bind array holds only filter ids and
        // favorite ids.
        String where = "items.list_id = " + id + Time;

        where += filterTracks;

        //Don't show incomplete items
        where = where + " AND complete != 0 ";

        // Bind arguments must follow the order of the placeholders in where: filter ids in the
        // subquery come first, then favorite ids.
        List<String> filterParemeters = new ArrayList<>();

        if (!filterTrackIDs.isEmpty()) {
            filterParemeters.addAll(filterTrackIDs);
        }

        boolean shouldFilterAgenda = CloudConfigFileManager.isSettingEnabled(WelreTorApplication.getInstance(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA);
        if (shouldFilterAgenda) {
            // Only keep the favorites (items in MyAgenda)
            List<String> item_ids = UserContextCacheImpl.getInstance().getFavoriteItemIds();
            if (item_ids != null && !item_ids.isEmpty()) {
                filterParemeters.addAll(item_ids);
                where += " and id IN ("
                        + DAOUtils.makePlaceholders(item_ids.size()) + ") ";
            } else {
                // With no favorites, one placeholder is bound to "0". This keeps the IN clause
                // valid SQL instead of an empty IN ().
                filterParemeters.add("0");
                where += " and id IN (?) ";
            }
        }
        String orderBy = " order by " + sortOrder;

        String cols = DAOUtils.getColumsfromProj(projection);
        // GROUP BY items.id removes the duplicate rows that the filter joins produce.
        String query = "SELECT distinct " + cols + " FROM items"
                + " LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id"
                + " LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id"
                + " where "
                + where + " group by items.id";

        query = query + orderBy;

        // get results
        cr = db.rawQuery(query, !filterParemeters.isEmpty() ? filterParemeters.toArray(new String[filterParemeters.size()]) : null);
        return cr;
    }


    /**
     * Get all unique agenda days for a given list of items
     *
     * @param uri Expects one segment, the list id
     * @param db  database instance
     */
    protected Cursor getAgendaDays(Uri uri,
                                   final SQLiteDatabase db) {
        String id = uri.getLastPathSegment();
        Cursor cr = null;

        if (!DAOUtils.isValidId(id)) {
            return cr;
        }

        // Rows whose start_date is 0 are dropped.
        String where = "items.list_id = " + id + " and start_date != 0 ";

        String orderBy = " order by start_date";
        String[] whereArgs = null;

        boolean shouldFilterAgenda = CloudConfigFileManager.isSettingEnabled(WelreTorApplication.getInstance(), CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA);
        if (shouldFilterAgenda) {
            //Get the favorites (AKA items in MyAgenda)
            List<String> agendaIds = UserContextCacheImpl.getInstance().getFavoriteItemIds();

            // "0" is added to the list returned by getFavoriteItemIds so that makePlaceholders
            // gets at least one.
            if (agendaIds.isEmpty()) {
                agendaIds.add("0");
            }
            where += " and id IN ("
                    + DAOUtils.makePlaceholders(agendaIds.size()) + ") ";
            whereArgs = agendaIds.toArray(new String[agendaIds.size()]);
        }

        // Only days of items within applied filters
        if (areFiltersAppliedForTopic(db, id)) {

            where += " AND filter.filer_is_applied = 1";
        }

        // DISTINCT start_date gives one row per value in ascending order. For example, three items
        // at two timestamps give two rows.
        String query = "SELECT distinct start_date FROM items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id where " + where + orderBy;

        cr = db.rawQuery(query, whereArgs);

        return cr;
    }

    /**
     * Returns a single row telling whether the topic has filters and whether any of them is applied.
     * The projection is formatted with both flags.
     */
    protected Cursor getAgendaFilterStatus(Uri uri, String[] projection, SQLiteDatabase db) {

        final String id = uri.getLastPathSegment();

        Cursor cursor = null;

        if (!DAOUtils.isValidId(id))
            return cursor;

        // An applied filter implies that filters exist, so the list-wide filter lookup runs only
        // when none is applied.
        boolean isFilterApplied = areFiltersAppliedForTopic(db, id);

        boolean isFiltersSet = isFilterApplied;
        if (!isFiltersSet) {

            // Get all tracks of this list
            Cursor filterTracks = db.query("filter",
                    new String[]{"filter_id"},
                    "list_id =  ? ",
                    new String[]{id}, null, null, null);

            // moveToFirst returns true only if the list has at least one filter row.
            if (filterTracks.moveToFirst()) {
                isFiltersSet = true;
            }
            filterTracks.close();

        }

        String cols = DAOUtils.getColumsfromProj(projection);
        // The projection string is used as a format template. The first argument is 1 if the list
        // has any filter, and the second is 1 if any filter is applied. For example, "%d AS a, %d
        // AS b" becomes "1 AS a, 0 AS b".
        cols = String.format(cols, isFiltersSet ? 1 : 0, isFilterApplied ? 1 : 0);


        // Selecting from items with LIMIT 1 returns a single row of the formatted values. If items
        // is empty, the cursor has no rows.
        String query = "select " + cols + " from items limit 1 ";

        cursor = db.rawQuery(query, null);

        return cursor;

    }

    /**
     * For user favorites table for agenda items
     * Get favorited items that are also agenda items
     *
     * @param db database instance
     */
    protected Cursor getAllAgendaFavorites(final String[] projection,
                                           final String sortOrder,
                                           final SQLiteDatabase db) {
        String cols = DAOUtils.getColumsfromProj(projection);
        // Rows need user_fav = 1 and a non-zero start_date. There is no complete check and no id,
        // so this method never returns null.
        String where = "items.user_fav = 1 AND items.start_date != 0";
        String query = "SELECT distinct " + cols + " FROM items"
                + " where "
                + where;
        query = query + " order by " + sortOrder;
        return db.rawQuery(query, null);
    }


    /**
     * Get the items referenced by the given filter
     *
     * @param uri        url for request
     * @param db         database instance
     */
    protected Cursor getItemsByFilterId(Uri uri, String[] projection, String sortOrder, final SQLiteDatabase db) {
        // The last segment is bound to filter_id, so it must hold a filter id.
        final String topicId = uri.getLastPathSegment();

        Cursor cursor = null;

        if (!DAOUtils.isValidId(topicId))
            return cursor;

        String cols = DAOUtils.getColumsfromProj(projection);
        // filter_id comes from the joined filter_reference. Items with no reference get NULL there
        // and never match.
        String query = "select distinct " + cols + " from items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id where  filter_id =  ? order by " + sortOrder;

        cursor = db.rawQuery(query, new String[]{topicId});

        return cursor;

    }


    /**
     * Search the items referenced by the filter id in the path segments
     */
    protected Cursor searchItemByFilterId(Uri uri, String[] projection, String sortOrder, final SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        final String topicId = segments.get(2);


        Cursor cursor = null;

        // The id is checked before segment 4 is read, so a rejected id returns null even when the
        // Uri has only three segments.
        if (!DAOUtils.isValidId(topicId))
            return cursor;

        String query = segments.get(4);

        // Make sure query is not empty
        if (StringUtils.isBlank(query)) {
            query = "";
        }

        // The search uses the same "%text%" matching as searchBusiness, restricted to items linked
        // to the filter.
        String selection = "filter_id =  ? AND ( description LIKE  ? OR name LIKE ? )";

        String wildQuery = "%" + query + "%";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id");

        // Select the item
        cursor = sQB.query(db, projection, selection, new String[]{topicId, wildQuery, wildQuery}, null, null, sortOrder);
        return cursor;
    }


    protected Cursor getItemListType(Uri uri, SQLiteDatabase db) {
        String topicId = uri.getLastPathSegment();

        Cursor cursor = null;

        if (!DAOUtils.isValidId(topicId))
            return cursor;

        // The subquery finds the list_id of the item with the given id, and DISTINCT collapses
        // repeated type values.
        String query = "select distinct type from list where  list_id in (select list_id from items where id =  ? ) ";

        cursor = db.rawQuery(query, new String[]{topicId});

        return cursor;

    }

    protected Cursor getCompleteItem(Uri uri, String[] projection,
                                     final SQLiteDatabase db) {
        Cursor cr = null;
        String id = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(id)) {
            return cr;

        }

        // complete must be exactly 1.
        String where = "id = ? and complete = 1";
        String cols = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + cols + " FROM items where " + where;
        // execute query
        cr = db.rawQuery(query, new String[]{id});
        return cr;
    }


    /**
     * Returns true when at least one filter row of the list has filer_is_applied equal to 1.
     * moveToFirst reports whether any row exists, and the cursor is closed before returning.
     */
    private boolean areFiltersAppliedForTopic(@NonNull SQLiteDatabase db, @NonNull String topicId) {
        Cursor mappedTracks = db.query("filter",
                new String[]{"filter_id"},
                "filer_is_applied= ? AND list_id =  ? ",
                new String[]{"1", topicId}, null, null, null);
        boolean isFiltered = false;
        if (mappedTracks != null) {
            isFiltered = mappedTracks.moveToFirst();
            mappedTracks.close();
        }

        return isFiltered;
    }
}
