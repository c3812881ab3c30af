/*
 * Holds a database handle and runs two raw queries over the user table joined to connection, one
 * for each direction of a connection row. Each takes the user id from the URI's last path segment
 * and returns null when it is missing or invalid. The projection and sort order are concatenated
 * into the SQL.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Queries the users a user follows or is followed by
 *
 */
public class ConnectionDAO  {

    SQLiteDatabase mDb;


    ConnectionDAO(SQLiteDatabase mDb) {
        this.mDb = mDb;
    }

    protected Cursor getUserFollowedBy(Uri uri, String[] projection, String sortOrder) {
        String userId = uri.getLastPathSegment();
        Cursor rCursor = null;
        if (userId == null || !DAOUtils.isValidId(userId)) {
            return rCursor;
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        // Returns users whose user_id is a connection's following_user_id, where
        // connection_user_id is the given user. Rows must have is_complete=1 and is_guest = 0.
        String query = "SELECT distinct " +columns+" FROM user LEFT OUTER JOIN connection ON "
                + "user.user_id = connection.following_user_id where "
                +"connection.connection_user_id = ? AND is_complete=1 AND is_guest = 0"+" order by "
                + sortOrder;
        rCursor = mDb.rawQuery(query, new String[] {userId});
        return rCursor;
    }

    protected Cursor getUserFollowing(Uri uri, String[] projection, String sortOrder) {
        String userId = uri.getLastPathSegment();
        Cursor rCursor = null;
        if (userId == null || !DAOUtils.isValidId(userId)) {
            return rCursor;
        }
        String columns = DAOUtils.getColumsfromProj(projection);
        // This direction swaps the join and match columns and applies no is_guest filter.
        String query = "SELECT distinct " +columns+" FROM user LEFT OUTER JOIN connection ON "
                + "user.user_id = connection.connection_user_id where "
                +"connection.following_user_id = ? AND is_complete=1 "+" order by "
                + sortOrder;
        rCursor = mDb.rawQuery(query, new String[] {userId});
        return rCursor;
    }
}
