package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every query runs on the database handle given to the constructor.
 */
public class ListDAO  {

    SQLiteDatabase mDb;

    ListDAO(SQLiteDatabase sqliteDB) {
        mDb = sqliteDB;
    }

    /**
     * Get all lists for the given subject id
     *
     * @param uri (id)          Expects one segment, the subject id
     */
    protected Cursor getListBySubjectId(Uri uri, String[] projection, String sortOrder) {

        Cursor cr = null;
        // The last segment is bound to group_id; an invalid id returns a null cursor.
        String id = uri.getLastPathSegment();
        if (!DAOUtils.isValidId(id)) {
            return cr;
        }
        String where = "group_id = ?";
        String colums = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + colums + " FROM list where " + where + " order by " + sortOrder;
        // execute query
        cr = mDb.rawQuery(query, new String[]{id});
        return cr;
    }


    /**
     * Retrieve the lists that match the given query that are for the subject that matches the id in the path segments
     *
     * @param uri          Expects the subject id at path and the search query at segment
     */
    protected Cursor searchListBySubjectId(Uri uri, String[] projection,
                                           String sortOrder) {
        Cursor cr = null;
        List<String> segments = uri.getPathSegments();
        // Expects at least five path segments. The id is bound without isValidId; only null
        // returns early.
        String id = segments.get(2);

        String query = segments.get(4);

        if (id == null) {
            return cr;
        }

        // Make sure query is not empty
        if (StringUtils.isBlank(query)) {
            // A blank query becomes "%%", matching every list of the group with a non-null
            // description or name.
            query = "";
        }

        String colums = DAOUtils.getColumsfromProj(projection);
        String where = "group_id=  ? AND ( description LIKE ? OR name LIKE ? )";
        String query_all = "Select distinct " + colums + " FROM list where " + where + " order by " + sortOrder;
        String wildQuery = "%" + query + "%";

        // execute query
        cr = mDb.rawQuery(query_all, new String[]{id, wildQuery, wildQuery});
        return cr;
    }

    protected Cursor getListType(Uri uri) {

        Cursor cr = null;
        String id = uri.getLastPathSegment();
        // Returns null when the id fails isValidId; otherwise the id is written into the query
        // text.
        if (DAOUtils.isValidId(id)) {
            String query = "select distinct type,name from list where  list_id = " + id;
            // execute query
            cr = mDb.rawQuery(query, null);
        }
        return cr;
    }
}
