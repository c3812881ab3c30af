/*
 * Holds query helpers for the filter table. Each one reads an id or search text from the request
 * Uri and returns a Cursor over filter rows, joined with filter_reference where item links are
 * needed. Callers supply the projection, the sort order and an open database, and sortOrder goes
 * into the SQL text exactly as given.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class FilterDAO extends BaseDao {

	@Override
	public String type() {
		return "Filter";
	}

	protected Cursor getFilterByListId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		Cursor c = null;
		// The id is concatenated into the SQL, so it is used only after DAOUtils.isValidId accepts
		// it; otherwise the method returns null.
		String id = uri.getLastPathSegment();
		if (DAOUtils.isValidId(id)) {

			String where = "list_id = " + id;
			String colums = DAOUtils.getColumsfromProj(projection);
			String query1 = "Select distinct " + colums + " from filter" + " where " + where + " order by " + sortOrder;
			c = db.rawQuery(query1, null);
		}

		return c;
	}

	protected Cursor getItemCountByFilterGroupId(Uri uri, String[] projection, SQLiteDatabase db, String sortOrder) {
		Cursor c = null;
		String id = uri.getLastPathSegment();
		// An invalid id returns null rather than an empty cursor, so callers must check for null.
		if (!DAOUtils.isValidId(id)) {

		} else {
			String where = "filter_group_id = ? ";
			String colums = DAOUtils.getColumsfromProj(projection);
			// Grouping by filter.filter_id yields one row per filter even when it has several
			// filter_reference rows, and the left join keeps filters that have no references.
			String query1 = "Select " + colums + " from filter LEFT OUTER JOIN filter_reference ON "
					+ " filter.filter_id = filter_reference.filter_id where " + where + " group by  filter.filter_id order by "
					+ sortOrder;
			c = db.rawQuery(query1, new String[] { id });
		}

		return c;
	}

	protected Cursor getItemCountByGroupIdSearch(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		// path segment 2 holds the filter group id, segment 4 the search text
		List<String> segments = uri.getPathSegments();
		String filterGroupId = segments.get(2);
		String query = segments.get(4).trim();
		// The trimmed text is wrapped for a substring match, so " red " becomes "%red%". Both it
		// and the group id are bound as arguments.
		query = "%" + query + "%";
		String selection = "filter_group_id = ? AND  filter_name LIKE ?";
		String groupBy = "filter.filter_id";
		SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
		sQB.setTables("filter LEFT OUTER JOIN filter_reference ON " + " filter.filter_id = filter_reference.filter_id");
		return sQB.query(db, projection, selection, new String[] { filterGroupId, query }, groupBy, null, sortOrder);
	}

	protected Cursor getFiltersByItemId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
		// Unlike the id lookups above, the item id is not checked with isValidId, but it is bound
		// as a query argument.
		String item_id = uri.getLastPathSegment();
		Cursor c = null;
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables("filter LEFT OUTER JOIN filter_reference ON " + " filter.filter_id = filter_reference.filter_id");
		String where = "item_id =  ? ";
		c = sqb.query(db, projection, where, new String[] { item_id }, null, null, sortOrder);

		return c;
	}

}
