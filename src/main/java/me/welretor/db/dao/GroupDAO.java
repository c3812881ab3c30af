/*
 * Builds raw SQL queries on group_app, joined with user_group for one user's groups, and returns
 * distinct group rows under different group id limits. Each method turns the projection into a
 * column list with DAOUtils and appends sortOrder to the SQL as given.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class GroupDAO {
	public Cursor getUserInterests(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {

		Cursor c = null;
		String id = uri.getLastPathSegment();
		// Returns null when the last path segment is not a valid id; a valid id is bound as the
		// user whose groups are matched.
		if (!DAOUtils.isValidId(id)) {

		} else {

			String colums = DAOUtils.getColumsfromProj(projection);
			// Groups with id 0 or 1 are left out of the user's interests.
			String selection = "user_group.group_user_id = ? AND group_app.group_id > 1";
			String query1 = "SELECT distinct " + colums + " FROM group_app LEFT OUTER JOIN user_group ON group_app.group_id = user_group.group_id where " + selection
					+ " order by " + sortOrder;
			c = db.rawQuery(query1, new String[] { id });
		}
		return c;
	}

	protected Cursor getGroupsNotHardCoded(String[] projection, String sortOrder, SQLiteDatabase db) {
		String colums = DAOUtils.getColumsfromProj(projection);
		// Only ids above 1 are returned, so groups 0 and 1 are left out.
		String selection = "group_app.group_id > 1";
		String query = "SELECT distinct " + colums + " FROM group_app WHERE " + selection + " order by " + sortOrder;
		return db.rawQuery(query, null);
	}

	protected Cursor getGroups(String[] projection, String sortOrder, SQLiteDatabase db) {
		String colums = DAOUtils.getColumsfromProj(projection);
		String query = "SELECT distinct " + colums + " FROM group_app order by " + sortOrder;
		return db.rawQuery(query, null);

	}

	protected Cursor getGroupsNOYourMatches(String[] projection, String sortOrder, SQLiteDatabase db) {
		Cursor c = null;
		String colums = DAOUtils.getColumsfromProj(projection);
		// Only group 0 is excluded here, so group 1 is still returned, unlike in
		// getGroupsNotHardCoded.
		String selection = "group_id != 0 ";
		String query1 = "Select distinct " + colums + " from group_app where " + selection + " order by " + sortOrder;
		c = db.rawQuery(query1, null);

		return c;
	}
}
