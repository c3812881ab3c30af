/*
 * Caches users fetched from the server into the content provider and serves user queries for the
 * provider. cache and cacheAll convert models into provider operations with RemoteContentHandler,
 * apply them under the authority from resources, and then notify the affected URIs. The query
 * methods build SQL on the user table, sometimes joined with user_group, and return raw cursors.
 * Most of these queries keep only rows with is_complete = 1, and many also leave out guests.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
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
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.BaseModel;
import me.welretor.model.User;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class UserDAO extends BaseDao {

    /**
     * Maximum number of users sent to a single applyBatch call; larger lists are split into chunks
     * of this size.
     */
    public static final int USER_LIST_CHUNK_SIZE = 1500;

    @Override
    public String type() {
        return "User";
    }

    @Override
    public void cache(Context ctx, BaseModel data, Object... extraArgs) throws Exception {
        User user = (User) data;
        // If the refreshed user is the current user then refresh the current user
        // in application
        if (user.getId().equalsIgnoreCase(StateManager.getUserId(ctx))) {
            ((WelreTorApplication) ctx).updateUser(user);
        }
        ContentResolver resolver = ctx.getContentResolver();
        String mAuthority = ctx.getResources().getString(R.string.provider_authority);
        RemoteContentHandler handler = new RemoteContentHandler();
        ArrayList<ContentProviderOperation> userColumnValues = (ArrayList<ContentProviderOperation>) handler.parseSingleUser(user, null);
        resolver.applyBatch(mAuthority, userColumnValues);
        // Only the URI for this user's id and the leads URI are notified, not the full user list.
        resolver.notifyChange(UserTable.buildGetByUserId(user.getId()), null);

        // Notify change on leads
        resolver.notifyChange(LeadsTable.CONTENT_URI, null);
    }

    @Override
    public void cacheAll(Context ctx, List<? extends BaseModel> data, Object... extraArgs) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String mAuthority = ctx.getResources().getString(R.string.provider_authority);
        RemoteContentHandler handler = new RemoteContentHandler();

        int size = data.size();
        // Example: 3200 users give the chunks [0,1500), [1500,3000) and [3000,3200), which means
        // three applyBatch calls.
        for (int i = 0; i < size; i += USER_LIST_CHUNK_SIZE) {

            Thread currentThread = Thread.currentThread();
            // An interrupt stops further chunks from being written, but the loop and the
            // notifications below still run, so observers may see a partial list.
            if (!currentThread.isInterrupted()) {
                List<User> userList = (List<User>) data.subList(i, Math.min(size, i + USER_LIST_CHUNK_SIZE));
                inserUsers(resolver, mAuthority, handler, userList, extraArgs);
            }
        }

        // Both URIs are notified once after all chunks have been written, not once per chunk.
        resolver.notifyChange(UserTable.CONTENT_URI, null);
        resolver.notifyChange(UserTable.LEADERBOARD_URI, null);
    }

    private void inserUsers(@NonNull ContentResolver resolver, @NonNull String mAuthority,
                            @NonNull RemoteContentHandler handler, List<User> userList, Object... extraArgs) throws Exception {
        // extraArgs must hold at least four values with these types in this order: String,
        // Boolean, Boolean, String; otherwise the indexing or the casts throw.
        ArrayList<ContentProviderOperation> userColumnValues = (ArrayList<ContentProviderOperation>) handler.parseUser(userList,
                (String) extraArgs[0],
                (Boolean) extraArgs[1],
                (Boolean) extraArgs[2],
                (String) extraArgs[3]);
        resolver.applyBatch(mAuthority, userColumnValues);
    }

    protected Cursor searchUser(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, SQLiteDatabase userDB) {
        // The search text is the third path segment (index 2).
        String searchQuery = uri.getPathSegments().get(2);

        selection = "is_guest = 0 AND ( title LIKE ? OR first_name LIKE  ? OR last_name LIKE ? OR company LIKE  ? OR "
                + "bio LIKE ? OR first_name||\" \"||last_name"
                + " LIKE ? ) " + " AND is_complete=1" + " AND " + "is_disabled" + " = 0";
        // Wrapping the text in % makes each LIKE a substring match; the same pattern binds all six
        // placeholders, including the first-name-plus-last-name concatenation, so a name typed
        // with a space can match.
        String searchWild = "%" + searchQuery + "%";
        return userDB.query("user", projection, selection, new String[]{searchWild, searchWild,
                searchWild, searchWild, searchWild, searchWild}, null, null, sortOrder);
    }

    protected Cursor getAllUsers(String[] projection, String sortOrder, SQLiteDatabase userDB) {
        Cursor cursor;
        String cols = DAOUtils.getColumsfromProj(projection);
        // Leaves out users without a first name, incomplete profiles, guests and disabled
        // accounts.
        String selection = "first_name" + " is not null AND is_complete = 1 AND is_guest = 0 AND "
                + "is_disabled" + " = 0";
        String rawQuery = "SELECT distinct " + cols + " FROM " + "user"
                + " where " + selection + " order by " + sortOrder;

        cursor = userDB.rawQuery(rawQuery, null);
        return cursor;
    }

    /**
     * User mentions based on a search query, leaving out the excluded users
     * given as <User UUID>,<user UUID2>,<user UUID3>
     */
    protected Cursor getUserMention(Uri uri, String[] projection, String sortOrder, SQLiteDatabase userDB) {
        String searchQuery = uri.getQueryParameter("search");
        // ExcludedUserIds is a comma-separated list of user ids.
        String excludedUserIds = uri.getQueryParameter("ExcludedUserIds");

        String[] selectionArgs = null;
        String[] excludedUserIdArr = null;
        String selection = "first_name" + " is not null";

        if (StringUtils.isNotBlank(searchQuery)) {
            // A trailing % only, so this is a prefix match on fullname: "Jo" matches "John Smith"
            // but not "Bob Jones".
            selection += " AND (" + "fullname" + " LIKE ? )";
            selectionArgs = new String[]{searchQuery + "%"};
        }
        if (StringUtils.isNotBlank(excludedUserIds)) {
            excludedUserIdArr = excludedUserIds.split(",");
            selection += " AND " + "user_id" + " NOT IN (" + DAOUtils.makePlaceholders(excludedUserIdArr.length)
                    + ")";
        }
        // ArrayUtils.addAll keeps the search pattern before the excluded ids, which matches
        // placeholder order; when both are absent the result is null and the query runs with no
        // arguments.
        selectionArgs = ArrayUtils.addAll(selectionArgs, excludedUserIdArr);
        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("user");
        // Grouping by user_id returns one row per user; this query has no is_complete, guest or
        // disabled filter.
        Cursor userCur = sQB.query(userDB, projection, selection, selectionArgs, "user_id", null,
                sortOrder);
        return userCur;
    }

    protected Cursor getGlobalLeaderBoard(String[] projection, String sortOrder, SQLiteDatabase userDB) {
        Cursor cursor;
        String cols = DAOUtils.getColumsfromProj(projection);
        String selection = "first_name" + " is not null AND is_complete = 1 AND is_guest = 0";
        // At most 20 rows, ranked by the caller's sortOrder; disabled users are not filtered out
        // here.
        String query1 = "SELECT distinct " + cols + " FROM " + "user"
                + " where " + selection + " order by " + sortOrder + " LIMIT 20";
        cursor = userDB.rawQuery(query1, null);
        return cursor;
    }

    protected Cursor getLeaderBoardForGroup(Uri uri, String[] projection, String sortOrder, SQLiteDatabase userDB) {
        String groupId = uri.getLastPathSegment();
        Cursor cursor;
        if (!DAOUtils.isValidId(groupId)) {
            return null;
        }
        String cols = DAOUtils.getColumsfromProj(projection);
        String selection = "first_name" + " is not null AND user_group.group_id = ? AND is_complete =1 AND is_guest = 0";
        // The group_id condition in WHERE drops users with no matching user_group row, so the
        // outer join keeps only members of the group.
        String query1 = "SELECT distinct " + cols + " FROM " + "user"
                + " LEFT OUTER JOIN " + "user_group" + " ON user.user_id = user_group.group_user_id"
                + " where " + selection + " order by " + sortOrder + " LIMIT 20";
        cursor = userDB.rawQuery(query1, new String[]{groupId});
        return cursor;
    }

    protected Cursor getUserByID(Uri uri, String[] projection, SQLiteDatabase userDB) {
        String userID = uri.getLastPathSegment();
        Cursor cursor;
        if (!DAOUtils.isValidId(userID)) {
            return null;
        }
        // Incomplete profiles are not returned even when the id matches.
        String sel = "user_id" + " = ? AND is_complete= 1";
        String cols = DAOUtils.getColumsfromProj(projection);
        String query2 = "SELECT distinct " + cols + " FROM " + "user" + " where " + sel;
        cursor = userDB.rawQuery(query2, new String[]{userID});
        return cursor;
    }

    /**
     * Returns users with the specified IDs
     * @param uri
     * @param projection
     * @param userDB SQLiteDatabase
     * @return the cursor for this query
     */
    protected Cursor getMultipleUserByIDS(@NonNull Uri uri, String[] projection, @NonNull SQLiteDatabase userDB) {
        // Example: "a,b" gives two placeholders, bound from the same array; a single invalid id
        // returns null for the whole request.
        String[] userIDs = uri.getLastPathSegment().split(",");
        Cursor cursor;
        for (int i = 0; i < userIDs.length; i++) {
            if (!DAOUtils.isValidId(userIDs[i])) {
                return null;
            }
        }
        String sel = "user_id" + " IN (" + DAOUtils.makePlaceholders(userIDs.length) + ") AND is_complete =1";
        String cols = DAOUtils.getColumsfromProj(projection);
        String query2 = "SELECT distinct " + cols + " FROM " + "user" + " where " + sel;
        cursor = userDB.rawQuery(query2, userIDs);
        return cursor;
    }

    protected Cursor getUserForGroup(Uri uri, String[] projection, String sortOrder, SQLiteDatabase userDB) {
        String groupId = uri.getLastPathSegment();
        Cursor cursor;
        if (!DAOUtils.isValidId(groupId)) {
            return null;
        }

        String cols = DAOUtils.getColumsfromProj(projection);
        String selection = "first_name" + " is not null AND user_group.group_id = ? " + "AND is_complete =1" + " AND "
                + "first_name" + " is not null " + "AND " + "last_name" + " is not null "
                + "AND is_complete =1 AND is_guest = 0" ;
        // Same membership filter as getLeaderBoardForGroup, but this query also requires a last
        // name and returns every member in sortOrder, with no row limit.
        String query2 = "SELECT distinct " + cols + " FROM " + "user" + " LEFT OUTER JOIN "
                + "user_group" + " ON user.user_id = user_group.group_user_id" + " where " + selection
                + " order by " + sortOrder;
        cursor = userDB.rawQuery(query2, new String[]{groupId});
        return cursor;
    }
}
