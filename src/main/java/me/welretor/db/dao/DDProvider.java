/*
 * Serves the event database: query, insert, bulkInsert, update, delete and applyBatch dispatch on
 * the first uri path segment, then on the second segment and the segment count. Reads either call
 * a DAO for joins and searches, or go through simpleQuery and joinedQuery, which AND a condition
 * from the path ahead of the caller's selection and bind its argument first. Writes find their
 * table and rows through tableOf and targetOf, or through upsert helpers that update a matching
 * row instead of adding one. notifyChanged announces changes on root uris; during applyBatch it
 * only collects them in a thread-local set, which is sent after commit.
 */
package me.welretor.db.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.BaseDatabaseTable;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.BoothTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.Tables;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

/**
 * The content provider of the event database. Every uri the table classes (db/tables) build is answered here;
 * the joins live in the DAOs. Writes notify the root uri of the table written (content://authority/table), and
 * every cursor is told to watch that root, so loaders reload when their data changes.
 */
public class DDProvider extends ContentProvider {

    private static final String TAG = Utils.getLoggerTag(DDProvider.class);

    /**
     * Deleting {@link #CONTENT_URI} wipes the data of the event (everything but the leads) when the user
     * switches events or logs out.
     */
    public static class EventUpdater {
        /**
         * delete() compares only the first path segment with PATH_EVENT_UPDATION, so this uri, or
         * any longer path under it, runs wipeEventData and returns 1 instead of deleting rows of a
         * table.
         */
        public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
                .appendPath(BaseDatabaseTable.PATH_EVENT_UPDATION).build();
    }

    /**
     * The %s takes the column of the joined table that holds a user_id, e.g.
     * activity.source_user_id in queryActivities. The subquery picks at most one user row for that
     * id, the one with the largest is_complete, so several user rows sharing a user_id do not
     * multiply the joined rows; as a LEFT OUTER JOIN it keeps rows whose user is not stored, with
     * null user columns.
     */
    private static final String USER_JOIN_ON = " LEFT OUTER JOIN user ON user._id = (SELECT u._id FROM user u WHERE u.user_id = %s"
            + " ORDER BY u.is_complete DESC LIMIT 1)";

    /**
     * Set in onCreate and used by every entry point to get its database; wipeEventData also asks
     * it to clear the tables.
     */
    private DataBaseHelper mHelper;

    /** Roots to notify when the running batch ends; null when no batch runs */
    private final ThreadLocal<Set<Uri>> mBatchNotifications = new ThreadLocal<>();

    /**
     * @return the values of a survey reference row; the mapping id is only set when given
     */
    public static ContentValues getContentValuesForSurveyReference(String mappingId, String surveyId, String itemId,
                                                                   boolean started, boolean completed) {
        ContentValues cv = new ContentValues();
        // Leaving the key out instead of putting null means an update with these values keeps the
        // stored mapping_id; upsertSurveyReference copies the values into its merged set, so a
        // matching row keeps its mapping too.
        if (mappingId != null) {
            cv.put("mapping_id", mappingId);
        }
        cv.put("survey_id", surveyId);
        cv.put("item_id", itemId);
        // Stored as 1 or 0; upsertSurveyReference reads them back with getAsInteger and keeps the
        // larger of stored and incoming value, so a later write never lowers a 1 to 0.
        cv.put("started", started ? 1 : 0);
        cv.put("complete", completed ? 1 : 0);
        return cv;
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; each entry point asks the helper for one when it runs.
        mHelper = new DataBaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        List<String> segments = uri.getPathSegments();
        // An empty path gives the type suffix root.
        String root = segments.isEmpty() ? "root" : segments.get(0);
        // Only a two-segment path whose second segment is not a collection name counts as one row.
        // Example: item/42 gives vnd.android.cursor.item/vnd.<authority>.item, while a one-segment
        // path, a second segment accepted by isCollectionSegment, or three or more segments give
        // the vnd.android.cursor.dir type.
        boolean single = segments.size() == 2 && !isCollectionSegment(segments.get(1));
        return (single ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/vnd." + uri.getAuthority() + "." + root;
    }

    private static boolean isCollectionSegment(String segment) {
        // Second segments that name a set of rows although the path has just two segments; getType
        // uses this to keep them from being typed as a single row.
        return BaseDatabaseTable.PATH_ALL.equals(segment) || BaseDatabaseTable.PATH_GLOBAL.equals(segment)
                || BaseDatabaseTable.PATH_ALL_EXCEPT_UNSYNCED.equals(segment) || "mention".equals(segment)
                || BeaconMessagesTable.PATH_UNIQUE_UUID.equals(segment);
    }

    // ------------------------------------------------------------------ query

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> s = uri.getPathSegments();
        // Dispatch needs a first segment, so a uri without a path is rejected like an unknown one.
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor cursor;
        switch (s.get(0)) {
            case ItemTable.PATH_ITEM:
                cursor = queryItems(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_USER:
                cursor = queryUsers(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_LEADERBOARD:
                // Only leaderboard/group/<id> (three or more segments with group second) asks for
                // one group's board; every other leaderboard path gives the global one. Neither
                // branch passes the caller's selection on, and both fall back to the score sort.
                cursor = s.size() >= 3 && "group".equals(s.get(1))
                        ? new UserDAO().getLeaderBoardForGroup(uri, projection, sort(sortOrder, UserTable.SCORE_SORT), db)
                        : new UserDAO().getGlobalLeaderBoard(projection, sort(sortOrder, UserTable.SCORE_SORT), db);
                break;
            case BaseDatabaseTable.PATH_ACTIVITY:
                cursor = queryActivities(s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_ACTIVITY_GROUP:
                cursor = queryActivityGroups(s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_LIST:
                cursor = queryLists(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_FILE:
                cursor = queryFiles(s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_ITEM_FILE:
                if (s.size() >= 3 && ItemTable.PATH_ITEM.equals(s.get(1))) {
                    // Three forms: item_file/item/<itemId> lists an item's files, item_file/<id>
                    // reads one row, and any other path reads the whole table; the two list forms
                    // fall back to the alphabetical sort.
                    cursor = simpleQuery(Tables.ITEM_FILE, "item_file_item_id = ?", s.get(2), projection, selection,
                            selectionArgs, sort(sortOrder, ItemFileTable.DEFAULT_SORT_ALPHA), db);
                } else if (s.size() == 2) {
                    cursor = simpleQuery(Tables.ITEM_FILE, "item_file_id = ?", s.get(1), projection, selection,
                            selectionArgs, sortOrder, db);
                } else {
                    cursor = simpleQuery(Tables.ITEM_FILE, null, null, projection, selection, selectionArgs,
                            sort(sortOrder, ItemFileTable.DEFAULT_SORT_ALPHA), db);
                }
                break;
            case Tables.ITEM_RELATIONSHIP:
                cursor = queryItemRelationships(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_BOOTH:
                cursor = queryBooths(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_POLL:
                cursor = queryPolls(s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_FILTER:
                cursor = queryFilters(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_SURVEY:
                cursor = querySurveys(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_SURVEY_QUESTIONS:
                if (s.size() >= 3 && BaseDatabaseTable.PATH_SURVEY.equals(s.get(1))) {
                    cursor = simpleQuery(Tables.SURVEY_QUESTIONS, "survey_id = ?", s.get(2), projection, selection,
                            selectionArgs, sort(sortOrder, SurveyQuestionsTable.DEFAULT_SORT), db);
                } else if (s.size() == 2) {
                    cursor = simpleQuery(Tables.SURVEY_QUESTIONS, "question_id = ?", s.get(1), projection, selection,
                            selectionArgs, sortOrder, db);
                } else {
                    cursor = simpleQuery(Tables.SURVEY_QUESTIONS, null, null, projection, selection, selectionArgs,
                            sort(sortOrder, SurveyQuestionsTable.DEFAULT_SORT), db);
                }
                break;
            case BaseDatabaseTable.PATH_SURVEY_REFERENCE:
                // The DAO serves only the bare root without a caller selection. Otherwise the id
                // column comes from idColumnOfSurveyReference and the id from the third segment
                // (mapping_id/<id>, survey_id/<id>) or the second (<_id>). Example:
                // survey_reference/mapping_id/abc queries mapping_id = ? with abc; for
                // survey_reference/x/y with an unrecognised x the column is null, so simpleQuery
                // drops y and only the caller's selection applies.
                if (selection == null && s.size() == 1) {
                    cursor = new SurveyDAO(db).getSurveyReference(projection);
                } else {
                    cursor = simpleQuery(Tables.SURVEY_REFERENCE, idColumnOfSurveyReference(s),
                            s.size() >= 3 ? s.get(2) : s.size() == 2 ? s.get(1) : null,
                            projection, selection, selectionArgs, sortOrder, db);
                }
                break;
            case BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING:
                // survey_list_mapping/<id> narrows to list_mapping_id; a longer path still takes
                // its second segment as the id.
                cursor = simpleQuery(Tables.SURVEY_LIST_MAPPING, s.size() >= 2 ? "list_mapping_id = ?" : null,
                        s.size() >= 2 ? s.get(1) : null, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_LEAD:
                cursor = queryLeads(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_ITEM_RATINGS:
                // item_ratings/item/<id> goes to the DAO, item_ratings/<id> reads one rating, the
                // bare root without a selection uses the DAO's list, and with a selection it
                // becomes a plain table query so the selection is applied.
                if (s.size() >= 3 && ItemTable.PATH_ITEM.equals(s.get(1))) {
                    cursor = new ItemRatingsDAO().getItemRatingsForItem(uri, projection,
                            sort(sortOrder, ItemRatingsTable.DEFAULT_SORT), db);
                } else if (s.size() == 2) {
                    cursor = simpleQuery(Tables.ITEM_RATINGS, "rating_id = ?", s.get(1), projection, selection,
                            selectionArgs, sortOrder, db);
                } else if (selection == null) {
                    cursor = new ItemRatingsDAO().getItemRatings(projection, sort(sortOrder, ItemRatingsTable.DEFAULT_SORT), db);
                } else {
                    cursor = simpleQuery(Tables.ITEM_RATINGS, null, null, projection, selection, selectionArgs, sortOrder, db);
                }
                break;
            case BaseDatabaseTable.PATH_SHOWUP:
                // Only showups/item/<id> reaches the DAO; every other path, showups/<id> included,
                // reads the whole table with the caller's selection.
                if (s.size() >= 3 && ItemTable.PATH_ITEM.equals(s.get(1))) {
                    cursor = new ShowUpDAO().getShowupsForItem(uri, projection, sort(sortOrder, ShowupTable.DEFAULT_SORT), db);
                } else {
                    cursor = simpleQuery(Tables.SHOWUPS, null, null, projection, selection, selectionArgs,
                            sort(sortOrder, ShowupTable.DEFAULT_SORT), db);
                }
                break;
            case BaseDatabaseTable.PATH_NOTIFICATIONS:
                cursor = queryNotifications(s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_USER_SYNC:
                // user_sync/<type>/<mappingId> binds both segments ahead of the caller's
                // arguments; a two-segment path adds no type condition here, unlike targetOf,
                // which narrows user_sync/<type> for writes.
                if (s.size() >= 3) {
                    cursor = db.query(Tables.USER_SYNC, projection, and("type = ? AND mapping_id = ?", selection),
                            args(new String[]{s.get(1), s.get(2)}, selectionArgs), null, null, sortOrder);
                } else {
                    cursor = simpleQuery(Tables.USER_SYNC, null, null, projection, selection, selectionArgs, sortOrder, db);
                }
                break;
            case BaseDatabaseTable.PATH_USER_GROUP:
                cursor = simpleQuery(Tables.USER_GROUP, null, null, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_GROUP:
                cursor = queryGroups(uri, s, projection, selection, selectionArgs, sortOrder, db);
                break;
            case BaseDatabaseTable.PATH_BADGE:
                // badges/<id> narrows by badge_id; the badge default sort applies to one row or
                // many.
                cursor = simpleQuery(Tables.BADGES, s.size() >= 2 ? "badge_id = ?" : null, s.size() >= 2 ? s.get(1) : null,
                        projection, selection, selectionArgs, sort(sortOrder, BadgesTable.DEFAULT_SORT), db);
                break;
            case BaseDatabaseTable.PATH_BEACON_MESSAGES:
                // The unique-uuid path answers with one column of distinct non-null beacon ids and
                // ignores projection, selection and sort order.
                if (s.size() >= 2 && BeaconMessagesTable.PATH_UNIQUE_UUID.equals(s.get(1))) {
                    cursor = db.rawQuery("SELECT DISTINCT beacon_messages.beacon_id FROM beacon_messages"
                            + " WHERE beacon_messages.beacon_id IS NOT NULL", null);
                } else {
                    cursor = simpleQuery(Tables.BEACON_MESSAGES, s.size() >= 2 ? "beacon_message_id = ?" : null,
                            s.size() >= 2 ? s.get(1) : null, projection, selection, selectionArgs, sortOrder, db);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Cursors watch the root of their uri, the same uri notifyChanged announces, so a write to
        // item/42 reloads a cursor opened on item/list/7. Without a context the cursor is returned
        // unwatched.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), rootUri(uri));
        }
        return cursor;
    }

    private Cursor queryItems(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        ItemDAO dao = new ItemDAO();
        int n = s.size();
        // The bare item root lists only rows whose complete flag is not 0, alphabetically unless
        // the caller sorts.
        if (n == 1) {
            return simpleQuery(Tables.ITEMS, "complete != 0", null, projection, selection, selectionArgs,
                    sort(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
        }
        String second = s.get(1);
        switch (second) {
            case BaseDatabaseTable.PATH_COMPLETE:
                return dao.getCompleteItem(uri, projection, db);
            case BaseDatabaseTable.PATH_LIST:
                // A business search needs at least five segments and ItemTable.isBusinessSearch to
                // accept the uri; other list paths get the list's items with the caller's sort
                // order as given, with no default.
                if (ItemTable.isBusinessSearch(uri) && n >= 5) {
                    return dao.searchBusiness(uri, projection, sort(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
                }
                return dao.getItemByListId(uri, projection, sortOrder, db);
            case BaseDatabaseTable.PATH_AGENDA:
                // The agenda sub-paths (ids, days, filter) need at least four segments; any other
                // agenda path falls through to the topic query.
                if (n >= 4 && BaseDatabaseTable.PATH_IDS.equals(s.get(2))) {
                    return dao.getMultipleAgendaByIds(uri, projection, sort(sortOrder, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER), db);
                }
                if (n >= 4 && BaseDatabaseTable.PATH_DAYS.equals(s.get(2))) {
                    return dao.getAgendaDays(uri, db);
                }
                if (n >= 4 && BaseDatabaseTable.PATH_FILTER.equals(s.get(2))) {
                    return dao.getAgendaFilterStatus(uri, projection, db);
                }
                // The topic query gets both time parameters set to 0 when the start time is
                // missing, so the DAO finds them on the uri it is handed.
                if (uri.getQueryParameter(ItemTable.START_TIME) == null) {
                    uri = uri.buildUpon().appendQueryParameter(ItemTable.START_TIME, "0")
                            .appendQueryParameter(ItemTable.END_TIME, "0").build();
                }
                return dao.getAgendaByTopicId(uri, projection, db);
            case BaseDatabaseTable.PATH_IDS:
                return dao.getMultipleItemByIds(uri, projection, sort(sortOrder, "items." + ItemTable.DEFAULT_SORT_ALPHA), db);
            case BaseDatabaseTable.PATH_FAVORITES:
                return dao.getAllAgendaFavorites(projection, sort(sortOrder, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER), db);
            case "listtype":
                return dao.getItemListType(uri, db);
            case BaseDatabaseTable.PATH_FILTER:
                // item/filter/<id>/search/<term> searches within the filter; shorter or
                // differently shaped filter paths list its items.
                if (n >= 5 && BaseDatabaseTable.PATH_SEARCH.equals(s.get(3))) {
                    return dao.searchItemByFilterId(uri, projection, sort(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
                }
                return dao.getItemsByFilterId(uri, projection, sort(sortOrder, ItemTable.DEFAULT_SORT_ALPHA), db);
            default:
                // With a caller selection the second segment becomes a plain id = ? condition on
                // the items table so the selection can be applied; without one the DAO reads the
                // item.
                if (selection != null) {
                    return simpleQuery(Tables.ITEMS, "id = ?", second, projection, selection, selectionArgs, sortOrder, db);
                }
                return dao.getItemById(uri, projection, db);
        }
    }

    private Cursor queryUsers(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        UserDAO dao = new UserDAO();
        int n = s.size();
        // The bare user root applies a caller selection through a plain table query and otherwise
        // takes all users from the DAO.
        if (n == 1) {
            if (selection != null) {
                return simpleQuery(Tables.USER, null, null, projection, selection, selectionArgs,
                        sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA), db);
            }
            return dao.getAllUsers(projection, sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA), db);
        }
        String second = s.get(1);
        switch (second) {
            case BaseDatabaseTable.PATH_SEARCH:
                return dao.searchUser(uri, projection, selection, selectionArgs, sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA), db);
            case BaseDatabaseTable.PATH_IDS:
                return dao.getMultipleUserByIDS(uri, projection, db);
            case BaseDatabaseTable.PATH_MENTION:
                return dao.getUserMention(uri, projection, sort(sortOrder, UserTable.NAME_SORT_LOCALIZED), db);
            case BaseDatabaseTable.PATH_USER_FOLLOWED_BY:
                return new ConnectionDAO(db).getUserFollowedBy(uri, projection, sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA));
            case BaseDatabaseTable.PATH_USER_FOLLOWING:
                return new ConnectionDAO(db).getUserFollowing(uri, projection, sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA));
            case BaseDatabaseTable.PATH_GROUP:
                // user/group/point/<id> asks for the group's score board; other group paths list
                // the group's members.
                if (n >= 4 && BaseDatabaseTable.PATH_POINT.equals(s.get(2))) {
                    return dao.getLeaderBoardForGroup(uri, projection, sort(sortOrder, UserTable.SCORE_SORT), db);
                }
                return dao.getUserForGroup(uri, projection, sort(sortOrder, UserTable.DEFAULT_SORT_ALPHA), db);
            default:
                // As for items: a caller selection turns the second segment into user_id = ?,
                // otherwise the DAO reads the user.
                if (selection != null) {
                    return simpleQuery(Tables.USER, "user_id = ?", second, projection, selection, selectionArgs, sortOrder, db);
                }
                return dao.getUserByID(uri, projection, db);
        }
    }

    private Cursor queryActivities(List<String> s, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder, SQLiteDatabase db) {
        // The path adds at most one condition. Example: activity/activity_group/5 with a caller
        // selection x = ? and args {y} gives (activity.activity_group_id = ?) AND (x = ?) with {5,
        // y}. A bare root, or three segments with another second segment, adds none and lists
        // every activity.
        String where = null;
        String[] whereArgs = null;
        if (s.size() >= 3 && BaseDatabaseTable.PATH_ACTIVITY_GROUP.equals(s.get(1))) {
            where = "activity.activity_group_id = ?";
            whereArgs = new String[]{s.get(2)};
        } else if (s.size() >= 3 && BaseDatabaseTable.PATH_MAPPING_ID.equals(s.get(1))) {
            where = "activity.mapping_id = ?";
            whereArgs = new String[]{s.get(2)};
        } else if (s.size() == 2) {
            where = "activity.activity_id = ?";
            whereArgs = new String[]{s.get(1)};
        }
        // Joins each activity to its source user through USER_JOIN_ON, so projections and
        // selections can name user columns.
        String tables = Tables.ACTIVITY + String.format(USER_JOIN_ON, "activity.source_user_id");
        return joinedQuery(tables, projection, and(where, selection), args(whereArgs, selectionArgs),
                sort(sortOrder, "activity.created DESC"), db);
    }

    private Cursor queryActivityGroups(List<String> s, String[] projection, String selection, String[] selectionArgs,
                                       String sortOrder, SQLiteDatabase db) {
        String where;
        String[] whereArgs;
        // activity_group/grouping/<id> lists one grouping and activity_group/<id> reads one group;
        // anything else, three-segment paths with another second segment included, gives the main
        // feed of groups without a grouping id, where both NULL and an empty string count as none.
        if (s.size() >= 3 && ActivityGroupTable.PATH_GROUPING.equals(s.get(1))) {
            where = "activity_group.grouping_id = ?";
            whereArgs = new String[]{s.get(2)};
        } else if (s.size() == 2) {
            where = "activity_group.activity_group_id = ?";
            whereArgs = new String[]{s.get(1)};
        } else {
            // the main feed
            where = "(activity_group.grouping_id IS NULL OR activity_group.grouping_id = '')";
            whereArgs = null;
        }
        return joinedQuery(Tables.ACTIVITY_GROUP, projection, and(where, selection), args(whereArgs, selectionArgs),
                sort(sortOrder, "activity_group." + ActivityGroupTable.DEFAULT_SORT_UPDATED), db);
    }

    private Cursor queryLists(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        ListDAO dao = new ListDAO(db);
        int n = s.size();
        // list/subject/<id> lists a subject's lists; the search variant needs at least five
        // segments and ListTable.isListSearch to accept the uri.
        if (n >= 3 && BaseDatabaseTable.PATH_SUBJECT.equals(s.get(1))) {
            if (ListTable.isListSearch(uri) && n >= 5) {
                return dao.searchListBySubjectId(uri, projection, sort(sortOrder, ListTable.DEFAULT_SORT_ALPHA));
            }
            return dao.getListBySubjectId(uri, projection, sort(sortOrder, ListTable.DEFAULT_SORT_ALPHA));
        }
        // list/listtype/<id> is answered by the DAO; any other three-segment path falls through to
        // the whole-table query.
        if (n >= 3 && "listtype".equals(s.get(1))) {
            return dao.getListType(uri);
        }
        if (n == 2) {
            return simpleQuery(Tables.LIST, "list_id = ?", s.get(1), projection, selection, selectionArgs, sortOrder, db);
        }
        return simpleQuery(Tables.LIST, null, null, projection, selection, selectionArgs,
                sort(sortOrder, ListTable.DEFAULT_SORT_ALPHA), db);
    }

    private Cursor queryFiles(List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        if (s.size() >= 3 && BaseDatabaseTable.PATH_LIST.equals(s.get(1))) {
            String listId = s.get(2);
            // When the caller gives no sort, the order comes from the sort column of the list the
            // files belong to; a missing list row leaves listSort at 0, and FileTable.getSortOrder
            // turns the value into the order clause.
            if (StringUtils.isBlank(sortOrder)) {
                int listSort = 0;
                Cursor sortCursor = db.query(Tables.LIST, new String[]{"sort"}, "list_id = ?", new String[]{listId},
                        null, null, null);
                if (sortCursor.moveToFirst()) {
                    listSort = sortCursor.getInt(0);
                }
                sortCursor.close();
                sortOrder = FileTable.getSortOrder(listSort);
            }
            return simpleQuery(Tables.FILE, "file_list_id = ?", listId, projection, selection, selectionArgs, sortOrder, db);
        }
        // file/<id> reads one file; anything else reads the whole table with the default file
        // sort.
        if (s.size() == 2) {
            return simpleQuery(Tables.FILE, "file_id = ?", s.get(1), projection, selection, selectionArgs, sortOrder, db);
        }
        return simpleQuery(Tables.FILE, null, null, projection, selection, selectionArgs, sort(sortOrder, FileTable.DEFAULT_SORT), db);
    }

    private Cursor queryItemRelationships(Uri uri, List<String> s, String[] projection, String selection,
                                          String[] selectionArgs, String sortOrder, SQLiteDatabase db) {
        // item_relationship/source/<id> and item_relationship/target/<id> join items to
        // relationship rows from opposite ends; both keep only items whose complete flag is not 0.
        if (s.size() >= 3 && "source".equals(s.get(1))) {
            // the items the given item points to (its speakers, exhibitors ...)
            return joinedQuery("items JOIN item_relationship ON items.id = item_relationship.target_item_id",
                    projection, and("item_relationship.source_item_id = ? AND items.complete != 0", selection),
                    args(new String[]{s.get(2)}, selectionArgs), sort(sortOrder, "items." + ItemTable.DEFAULT_SORT_ALPHA), db);
        }
        if (s.size() >= 3 && "target".equals(s.get(1))) {
            // the items pointing to the given item (the sessions of a speaker ...)
            String type = uri.getQueryParameter(ItemRelationshipTableType.RELATIONSHIP_TYPE);
            String where = "item_relationship.target_item_id = ? AND items.complete != 0";
            String[] whereArgs = new String[]{s.get(2)};
            // A blank or missing relationship type adds no condition; when given it becomes a
            // second bound argument after the item id.
            if (StringUtils.isNotBlank(type)) {
                where += " AND item_relationship.item_relationship_type = ?";
                whereArgs = new String[]{s.get(2), type};
            }
            return joinedQuery("items JOIN item_relationship ON items.id = item_relationship.source_item_id",
                    projection, and(where, selection), args(whereArgs, selectionArgs),
                    sort(sortOrder, ItemTable.AGENDA_CHRONOLOGICAL_SORT_ORDER), db);
        }
        // item_relationship/<id> reads one row; other shapes read the whole table.
        return simpleQuery(Tables.ITEM_RELATIONSHIP, s.size() == 2 ? "item_relationship_id = ?" : null,
                s.size() == 2 ? s.get(1) : null, projection, selection, selectionArgs, sortOrder, db);
    }

    /** The query parameter name ItemRelationshipTable uses for the relationship type */
    private interface ItemRelationshipTableType {
        String RELATIONSHIP_TYPE = me.welretor.db.tables.ItemRelationshipTable.RELATIONSHIP_TYPE;
    }

    private Cursor queryBooths(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, SQLiteDatabase db) {
        BoothDAO dao = new BoothDAO();
        // The second segment picks a DAO query; any value not listed is taken as a booth id (id =
        // ?).
        if (s.size() >= 2) {
            switch (s.get(1)) {
                case BaseDatabaseTable.PATH_LEVEL:
                    return dao.getBoothsByLevelId(uri, projection, sort(sortOrder, BoothTable.DEFAULT_SORT_ALPHA), db);
                case BaseDatabaseTable.PATH_SEARCH:
                    return dao.searchBooths(uri, projection, sort(sortOrder, BoothTable.DEFAULT_SORT_ALPHA), db);
                case BaseDatabaseTable.PATH_ALL:
                    return dao.getAllBooths(projection, sort(sortOrder, BoothTable.DEFAULT_SORT_ALPHA), db);
                case BaseDatabaseTable.PATH_IDS:
                    return dao.getMultipleBoothByIds(uri, projection, sortOrder, db);
                case BaseDatabaseTable.PATH_ITEM:
                    return dao.getBoothByItemId(uri, projection, db);
                default:
                    return simpleQuery(Tables.BOOTH, "id = ?", s.get(1), projection, selection, selectionArgs, sortOrder, db);
            }
        }
        return simpleQuery(Tables.BOOTH, null, null, projection, selection, selectionArgs, sortOrder, db);
    }

    private Cursor queryPolls(List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        // The projection becomes the column list of the raw SQL PollTable builds: a null or empty
        // projection gives *, and {a, b} gives a, b. The three raw branches below ignore the
        // caller's selection and sort order.
        String cols = DAOUtils.getColumsfromProj(projection);
        // poll/item/<id> and poll/<id> bind the id; poll/global binds nothing.
        if (s.size() >= 3 && ItemTable.PATH_ITEM.equals(s.get(1))) {
            return db.rawQuery(PollTable.createPollByItemIdQuery(cols), new String[]{s.get(2)});
        }
        if (s.size() >= 2 && BaseDatabaseTable.PATH_GLOBAL.equals(s.get(1))) {
            return db.rawQuery(PollTable.createGlobalPollQuery(cols), null);
        }
        if (s.size() == 2) {
            return db.rawQuery(PollTable.createPollByIdQuery(cols), new String[]{s.get(1)});
        }
        // The bare root, and shapes not matched above, read the poll table with the caller's
        // selection.
        return simpleQuery(Tables.POLL, null, null, projection, selection, selectionArgs,
                sort(sortOrder, PollTable.DEFAULT_SORT_CHRONOLOGICAL), db);
    }

    private Cursor queryFilters(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder, SQLiteDatabase db) {
        FilterDAO dao = new FilterDAO();
        int n = s.size();
        // A path of three or more segments with an unlisted second segment breaks out of the
        // switch, fails the two-segment test and reads the whole filter table.
        if (n >= 3) {
            switch (s.get(1)) {
                case BaseDatabaseTable.PATH_LIST:
                    return dao.getFilterByListId(uri, projection, sort(sortOrder, FilterTable.DEFAULT_SORT_FILTERS), db);
                case BaseDatabaseTable.PATH_FILTER_ITEM_COUNT:
                    // A count path with search as fourth segment and at least five segments counts
                    // within a search; shorter ones count without it.
                    if (n >= 5 && BaseDatabaseTable.PATH_SEARCH.equals(s.get(3))) {
                        return dao.getItemCountByGroupIdSearch(uri, projection, sort(sortOrder, FilterTable.SORT_FILTER_NAME), db);
                    }
                    return dao.getItemCountByFilterGroupId(uri, projection, db, sort(sortOrder, FilterTable.SORT_FILTER_NAME));
                case BaseDatabaseTable.PATH_ITEM:
                    return dao.getFiltersByItemId(uri, projection, sort(sortOrder, FilterTable.SORT_FILTER_NAME), db);
                default:
                    break;
            }
        }
        if (n == 2) {
            return simpleQuery(Tables.FILTER, "filter_id = ?", s.get(1), projection, selection, selectionArgs, sortOrder, db);
        }
        return simpleQuery(Tables.FILTER, null, null, projection, selection, selectionArgs,
                sort(sortOrder, FilterTable.DEFAULT_SORT_FILTERS), db);
    }

    private Cursor querySurveys(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder, SQLiteDatabase db) {
        SurveyDAO dao = new SurveyDAO(db);
        // A projection of two columns or fewer is replaced by the survey query projection, so the
        // DAO queries get their full column set. No survey path uses the caller's selection.
        String[] proj = projection != null && projection.length > 2 ? projection : UtilCursor.ISurveysQuery.PROJECTION;
        String order = sort(sortOrder, SurveyTable.DEFAULT_SORT);
        int n = s.size();
        // The bare root and survey/global give the global surveys; survey/item/<itemId> gives an
        // item's surveys, a fourth segment narrows to one survey of that item, and every other
        // path is read by the DAO as a survey id.
        if (n == 1 || (n == 2 && BaseDatabaseTable.PATH_GLOBAL.equals(s.get(1)))) {
            return dao.getGlobalSurveys(proj, order);
        }
        if (n >= 3 && BaseDatabaseTable.PATH_ITEM.equals(s.get(1))) {
            if (n >= 4) {
                return dao.getSurveyBySurveyAndItemId(uri, proj, order);
            }
            return dao.getSurveysForItemId(uri, proj, order);
        }
        return dao.getSurveyById(uri, proj);
    }

    private Cursor queryLeads(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, SQLiteDatabase db) {
        LeadDAO dao = new LeadDAO();
        // Every lead branch uses the default lead sort unless the caller gives one.
        String order = sort(sortOrder, LeadsTable.DEFAULT_SORT);
        // The temp path finds a lead by the id it was captured under; the all-except-unsynced path
        // needs the context, which is passed to the DAO; lead/<id> reads one lead.
        if (s.size() >= 3 && BaseDatabaseTable.PATH_LEAD_TEMP.equals(s.get(1))) {
            return dao.getLeadForTempId(uri, projection, order, db);
        }
        if (s.size() >= 2 && BaseDatabaseTable.PATH_ALL_EXCEPT_UNSYNCED.equals(s.get(1))) {
            return dao.getLeadsExceptExUserUnsynced(getContext(), projection, order, db);
        }
        if (s.size() == 2) {
            return dao.getLeadForId(uri, projection, order, db);
        }
        // Without selection arguments the bare root goes through the DAO with the selection; with
        // arguments it queries the lead table directly so they can be bound.
        if (selectionArgs == null) {
            return dao.getLeads(projection, order, selection, db);
        }
        return db.query(Tables.LEAD, projection, selection, selectionArgs, null, null, order);
    }

    private Cursor queryNotifications(List<String> s, String[] projection, String selection, String[] selectionArgs,
                                      String sortOrder, SQLiteDatabase db) {
        // The count path answers one row with one column named count: the number of notifications
        // whose hidden flag is 0.
        if (s.size() >= 2 && BaseDatabaseTable.PATH_NOTIFICATIONS_COUNT.equals(s.get(1))) {
            return db.rawQuery("SELECT COUNT(*) AS count FROM notifications WHERE notification_is_hidden = 0", null);
        }
        // notifications/<id> reads one notification; other shapes read them all, each joined to
        // its source user as activities are.
        String where = s.size() == 2 ? "notifications.notification_id = ?" : null;
        String[] whereArgs = s.size() == 2 ? new String[]{s.get(1)} : null;
        String tables = Tables.NOTIFICATIONS + String.format(USER_JOIN_ON, "notifications.notification_source_id");
        return joinedQuery(tables, projection, and(where, selection), args(whereArgs, selectionArgs),
                sort(sortOrder, NotificationsTable.DEFAULT_SORT), db);
    }

    private Cursor queryGroups(Uri uri, List<String> s, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, SQLiteDatabase db) {
        GroupDAO dao = new GroupDAO();
        String order = sort(sortOrder, GroupTable.DEFAULT_SORT);
        int n = s.size();
        // group/user/<id> gives a user's interests, the not-hard-coded path the groups the DAO
        // selects, group/<id> one group; the bare root uses a plain query only when the caller
        // gives a selection.
        if (n >= 3 && BaseDatabaseTable.PATH_USER.equals(s.get(1))) {
            return dao.getUserInterests(uri, projection, order, db);
        }
        if (n >= 2 && BaseDatabaseTable.PATH_GROUP_NOT_HARDCODED.equals(s.get(1))) {
            return dao.getGroupsNotHardCoded(projection, order, db);
        }
        if (n == 2) {
            return simpleQuery(Tables.GROUP, "group_id = ?", s.get(1), projection, selection, selectionArgs, order, db);
        }
        if (selection != null) {
            return simpleQuery(Tables.GROUP, null, null, projection, selection, selectionArgs, order, db);
        }
        return dao.getGroups(projection, order, db);
    }

    /**
     * Gives the id column for the survey reference shapes query accepts; the id value chosen there
     * follows the same shapes, the third segment for three or more segments and the second for
     * two. null means no id condition.
     */
    private static String idColumnOfSurveyReference(List<String> s) {
        if (s.size() >= 3 && BaseDatabaseTable.PATH_MAPPING_ID.equals(s.get(1))) {
            return "mapping_id = ?";
        }
        if (s.size() >= 3 && BaseDatabaseTable.PATH_SURVEY_ID.equals(s.get(1))) {
            return "survey_id = ?";
        }
        if (s.size() == 2) {
            return "_id = ?";
        }
        return null;
    }

    private static Cursor simpleQuery(String table, String idWhere, String id, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder, SQLiteDatabase db) {
        // The id is bound only when both condition and value are given. A condition with a
        // placeholder but no value is dropped so no unbound ? reaches SQLite, while one without a
        // placeholder stays. Example: the items root passes complete != 0 with a null id; it is
        // kept with no argument. The id condition and its argument go first, as and() and args()
        // join them.
        String[] idArgs = (idWhere != null && id != null) ? new String[]{id} : null;
        if (idWhere != null && id == null && idWhere.contains("?")) {
            idWhere = null;
        }
        return db.query(table, projection, and(idWhere, selection), args(idArgs, selectionArgs), null, null, sortOrder);
    }

    private static Cursor joinedQuery(String tables, String[] projection, String selection, String[] selectionArgs,
                                      String sortOrder, SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The tables string may hold a whole join clause, as queryActivities and
        // queryItemRelationships pass; SQLiteQueryBuilder puts it into the FROM part.
        qb.setTables(tables);
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // ------------------------------------------------------------------ insert

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result = insertInDb(db, uri, values);
        // Inside applyBatch this only records the root, so observers hear of the insert after the
        // batch commits.
        notifyChanged(uri);
        return result;
    }

    private Uri insertInDb(SQLiteDatabase db, Uri uri, ContentValues values) {
        // A null set of values is replaced by an empty one so the branches below can read keys
        // without null checks.
        if (values == null) {
            values = new ContentValues();
        }
        List<String> s = uri.getPathSegments();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String root = s.get(0);
        long rowId;
        switch (root) {
            case ItemTable.PATH_ITEM:
                // Items are upserted first, then their filter references rebuilt from the same
                // values.
                rowId = upsertItem(db, values);
                updateFilterReferences(db, values);
                break;
            case BaseDatabaseTable.PATH_USER:
                // user/followed_by/<id> and user/following/<id> add a row to the connection table
                // instead of the user table; the id segment itself is not written.
                if (s.size() >= 3 && (BaseDatabaseTable.PATH_USER_FOLLOWED_BY.equals(s.get(1))
                        || BaseDatabaseTable.PATH_USER_FOLLOWING.equals(s.get(1)))) {
                    rowId = db.insertOrThrow(Tables.CONNECTION, null, values);
                } else {
                    rowId = db.insertOrThrow(Tables.USER, null, values);
                }
                break;
            case BaseDatabaseTable.PATH_LEAD:
                rowId = upsertLead(db, values);
                break;
            case BaseDatabaseTable.PATH_SURVEY_REFERENCE:
                rowId = upsertSurveyReference(db, values);
                break;
            case BaseDatabaseTable.PATH_USER_GROUP:
                // A link row needs both group_id and group_user_id.
                if (values.getAsString("group_id") == null || values.getAsString("group_user_id") == null) {
                    // a user cached without a group: nothing to link (a batch needs a result all the same)
                    return rootUri(uri);
                }
                rowId = db.insertOrThrow(Tables.USER_GROUP, null, values);
                break;
            default:
                // Every other root writes a plain row into the table tableOf maps it to; unknown
                // roots fail.
                String table = tableOf(root);
                if (table == null) {
                    throw new IllegalArgumentException("Unknown uri " + uri);
                }
                rowId = db.insertOrThrow(table, null, values);
                break;
        }
        return rowId < 0 ? null : ContentUris.withAppendedId(rootUri(uri), rowId);
    }

    /**
     * An item written again updates its row (same id and completeness): the columns it does not carry keep their values
     */
    private long upsertItem(SQLiteDatabase db, ContentValues values) {
        // Both key values are bound as strings. Example: item 42 with complete 1 already stored as
        // _id 7 is updated in place and 7 returned; an incomplete copy of item 42 (complete 0) is
        // a separate row.
        String[] key = {values.getAsString("id"), values.getAsString("complete")};
        Cursor c = db.query(Tables.ITEMS, new String[]{"_id"}, "id = ? AND complete = ?", key, null, null, null);
        try {
            if (c.moveToFirst()) {
                // update touches only the columns present in values, which is why the other
                // columns keep their stored values.
                db.update(Tables.ITEMS, values, "_id = ?", new String[]{c.getString(0)});
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return db.insertOrThrow(Tables.ITEMS, null, values);
    }

    /**
     * A server lead replaces the local row with the same lead id, or the row of the same temp id it was captured under
     */
    private long upsertLead(SQLiteDatabase db, ContentValues values) {
        String leadId = values.getAsString("lead_id");
        String tempId = values.getAsString("lead_temp_id");
        String where = null;
        String[] whereArgs = null;
        // A match on the server lead id wins; only when none exists is the temp id tried, and a
        // blank temp id or 0 is never matched. Example: a lead arriving with lead_id L1 not yet
        // stored and lead_temp_id t9 that a local row has updates that row, which then carries L1.
        if (StringUtils.isNotBlank(leadId) && exists(db, Tables.LEAD, "lead_id = ?", new String[]{leadId})) {
            where = "lead_id = ?";
            whereArgs = new String[]{leadId};
        } else if (StringUtils.isNotBlank(tempId) && !"0".equals(tempId)
                && exists(db, Tables.LEAD, "lead_temp_id = ?", new String[]{tempId})) {
            where = "lead_temp_id = ?";
            whereArgs = new String[]{tempId};
        }
        if (where != null) {
            // After the update the row's _id is read back through the same condition, since update
            // returns a count, not an id; -1 comes back if no row is found.
            db.update(Tables.LEAD, values, where, whereArgs);
            Cursor c = db.query(Tables.LEAD, new String[]{"_id"}, where, whereArgs, null, null, null);
            long id = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            return id;
        }
        return db.insertOrThrow(Tables.LEAD, null, values);
    }

    /**
     * Keeps the progress (started / complete) of an existing reference when the data sync sends its mapping again
     */
    private long upsertSurveyReference(SQLiteDatabase db, ContentValues values) {
        String surveyId = values.getAsString("survey_id");
        String itemId = values.getAsString("item_id");
        // Rows are matched on survey and item; a missing item id matches rows whose item_id is
        // NULL, since = ? never matches NULL.
        String where = itemId == null ? "survey_id = ? AND item_id IS NULL" : "survey_id = ? AND item_id = ?";
        String[] whereArgs = itemId == null ? new String[]{surveyId} : new String[]{surveyId, itemId};
        Cursor c = db.query(Tables.SURVEY_REFERENCE, new String[]{"_id", "started", "complete"}, where, whereArgs,
                null, null, null);
        try {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                ContentValues merged = new ContentValues(values);
                Integer started = values.getAsInteger("started");
                Integer complete = values.getAsInteger("complete");
                // Progress only goes up: a stored started of 1 stays 1 when 0 comes in, and a
                // missing incoming value counts as 0. Every other column takes the incoming value.
                merged.put("started", Math.max(c.getInt(1), started == null ? 0 : started));
                merged.put("complete", Math.max(c.getInt(2), complete == null ? 0 : complete));
                db.update(Tables.SURVEY_REFERENCE, merged, "_id = ?", new String[]{String.valueOf(id)});
                return id;
            }
        } finally {
            c.close();
        }
        return db.insertOrThrow(Tables.SURVEY_REFERENCE, null, values);
    }

    /**
     * The filters (session tracks, categories) of an item come in its filter_ids; they are kept in filter_reference
     */
    private void updateFilterReferences(SQLiteDatabase db, ContentValues values) {
        String itemId = values.getAsString("id");
        // Values without an item id or without a filter_ids key leave the references alone, so a
        // partial write does not clear them.
        if (itemId == null || !values.containsKey("filter_ids")) {
            return;
        }
        Integer complete = values.getAsInteger("complete");
        // An incomplete item (complete 0) leaves them alone too; a missing complete value is
        // treated as complete.
        if (complete != null && complete == 0) {
            return;
        }
        // Old references go first, so a blank filter_ids clears the item's filters and a new list
        // replaces the old one.
        db.delete(Tables.FILTER_REFERENCE, "item_id = ?", new String[]{itemId});
        String filterIds = values.getAsString("filter_ids");
        if (StringUtils.isBlank(filterIds)) {
            return;
        }
        // Any run of characters other than letters, digits, _ and - separates ids: 12, 15;abc
        // gives 12, 15 and abc. A leading separator yields an empty first token, which the blank
        // check skips.
        for (String filterId : filterIds.split("[^A-Za-z0-9_\\-]+")) {
            if (StringUtils.isNotBlank(filterId)) {
                ContentValues ref = new ContentValues();
                ref.put("filter_id", filterId);
                ref.put("item_id", itemId);
                // insert rather than insertOrThrow: a reference row that fails is skipped without
                // stopping the item's write.
                db.insert(Tables.FILTER_REFERENCE, null, ref);
            }
        }
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        // All rows share one transaction: an exception on any row rolls back every row, and
        // notifyChanged after the finally block is then not reached.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // Counts non-null result uris; a user_group row skipped for lacking ids still
                // counts, as insertInDb returns the root uri for it.
                if (insertInDb(db, uri, cv) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole bulk insert, deferred like the others when inside
        // applyBatch.
        notifyChanged(uri);
        return count;
    }

    // ------------------------------------------------------------------ update

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> s = uri.getPathSegments();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int count;
        // The updated-completed survey path is handed whole to the DAO; values and selection are
        // not used, the count is fixed at 1, and both the survey and survey reference roots are
        // notified.
        if (BaseDatabaseTable.PATH_SURVEY.equals(s.get(0)) && s.size() >= 2
                && BaseDatabaseTable.PATH_UPDATED_COMPLETED_SURVEYS.equals(s.get(1))) {
            new SurveyDAO(db).updateStartedAndCompletedSurveys(uri);
            count = 1;
            notifyChanged(SurveyTable.CONTENT_URI);
            notifyChanged(me.welretor.db.tables.SurveyReferenceTable.CONTENT_URI);
            return count;
        }
        // The beacon update root writes beacon messages with the caller's selection only and
        // notifies the beacon messages root rather than its own.
        if (BaseDatabaseTable.PATH_BEACON_UPDATE.equals(s.get(0))) {
            count = db.update(Tables.BEACON_MESSAGES, values, selection, selectionArgs);
            notifyChanged(BeaconMessagesTable.CONTENT_URI);
            return count;
        }
        Target target = targetOf(uri);
        // The path condition and the caller's selection are joined as in queries, path arguments
        // first.
        count = db.update(target.table, values, and(target.where, selection), args(target.args, selectionArgs));
        // Filter references follow an item update only when the values carry both filter_ids and
        // id; updateFilterReferences also reads complete from these values.
        if (Tables.ITEMS.equals(target.table) && values != null && values.containsKey("filter_ids") && values.containsKey("id")) {
            updateFilterReferences(db, values);
        }
        notifyChanged(uri);
        return count;
    }

    // ------------------------------------------------------------------ delete

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> s = uri.getPathSegments();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The wipe path is checked before targetOf, which has no table for it and would throw.
        if (BaseDatabaseTable.PATH_EVENT_UPDATION.equals(s.get(0))) {
            wipeEventData(db);
            return 1;
        }
        Target target = targetOf(uri);
        int count = db.delete(target.table, and(target.where, selection), args(target.args, selectionArgs));
        // Deleting activity_group/<id> (condition activity_group_id = ?) also deletes the
        // activities with that group id, bound with the same argument; deleting by grouping or the
        // whole table does not, and the caller's selection does not narrow this second delete.
        if (Tables.ACTIVITY_GROUP.equals(target.table) && target.where != null
                && target.where.startsWith("activity_group_id")) {
            // the activities of a deleted group go with it
            db.delete(Tables.ACTIVITY, "activity_group_id = ?", target.args);
        }
        notifyChanged(uri);
        return count;
    }

    /**
     * Drops the event's data (all tables but the leads) and tells every watcher
     */
    private void wipeEventData(SQLiteDatabase db) {
        DDLog.d(TAG, "wiping the event data");
        mHelper.clearDatabase(db);
        if (getContext() != null) {
            ContentResolver resolver = getContext().getContentResolver();
            // The base uri and every root in ROOTS are notified at once, even inside a batch, as
            // this path does not go through notifyChanged.
            resolver.notifyChange(BaseDatabaseTable.BASE_CONTENT_URI, null);
            for (String root : ROOTS) {
                resolver.notifyChange(BaseDatabaseTable.BASE_CONTENT_URI.buildUpon().appendPath(root).build(), null);
            }
        }
    }

    // ------------------------------------------------------------------ batch

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Installed before any operation runs so that every insert, update and delete reached
        // through apply records its roots instead of notifying; the LinkedHashSet sends each root
        // once, in first-seen order.
        Set<Uri> roots = new LinkedHashSet<>();
        mBatchNotifications.set(roots);
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                // An interrupted thread, such as a cancelled cache task, stops the batch with an
                // exception, and the transaction ends without being marked successful, so its
                // writes roll back.
                if (Thread.currentThread().isInterrupted()) {
                    throw new OperationApplicationException("batch interrupted");
                }
                // Each operation gets the results so far, so it can take values from earlier
                // results by back reference.
                results[i] = operations.get(i).apply(this, results, i);
                // When another thread waits for the database this commits the work so far and
                // opens a new transaction, so a later failure rolls back only the operations after
                // that point.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Cleared in finally so a failed batch does not leave the set on the thread, where
            // later single writes would only collect and never notify.
            mBatchNotifications.remove();
        }
        // Reached only after success; a failed batch sends no notifications.
        if (getContext() != null) {
            for (Uri root : roots) {
                getContext().getContentResolver().notifyChange(root, null);
            }
        }
        return results;
    }

    // ------------------------------------------------------------------ helpers

    private static final String[] ROOTS = {
            ItemTable.PATH_ITEM, BaseDatabaseTable.PATH_USER, BaseDatabaseTable.PATH_LEADERBOARD,
            BaseDatabaseTable.PATH_ACTIVITY, BaseDatabaseTable.PATH_ACTIVITY_GROUP, BaseDatabaseTable.PATH_LIST,
            BaseDatabaseTable.PATH_FILE, BaseDatabaseTable.PATH_ITEM_FILE, Tables.ITEM_RELATIONSHIP,
            BaseDatabaseTable.PATH_BOOTH, BaseDatabaseTable.PATH_POLL, BaseDatabaseTable.PATH_FILTER,
            BaseDatabaseTable.PATH_SURVEY, BaseDatabaseTable.PATH_SURVEY_QUESTIONS,
            BaseDatabaseTable.PATH_SURVEY_REFERENCE, BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING,
            BaseDatabaseTable.PATH_ITEM_RATINGS, BaseDatabaseTable.PATH_SHOWUP, BaseDatabaseTable.PATH_NOTIFICATIONS,
            BaseDatabaseTable.PATH_USER_SYNC, BaseDatabaseTable.PATH_USER_GROUP, BaseDatabaseTable.PATH_GROUP,
            BaseDatabaseTable.PATH_BADGE, BaseDatabaseTable.PATH_BEACON_MESSAGES
    };

    /**
     * @return the SQLite table of the first path segment of a uri
     */
    private static String tableOf(String root) {
        // leaderboard maps to the user table and beacon update to the beacon messages table; roots
        // not listed give null, which callers turn into an unknown-uri error.
        switch (root) {
            case ItemTable.PATH_ITEM:
                return Tables.ITEMS;
            case BaseDatabaseTable.PATH_USER:
            case BaseDatabaseTable.PATH_LEADERBOARD:
                return Tables.USER;
            case BaseDatabaseTable.PATH_ACTIVITY:
                return Tables.ACTIVITY;
            case BaseDatabaseTable.PATH_ACTIVITY_GROUP:
                return Tables.ACTIVITY_GROUP;
            case BaseDatabaseTable.PATH_LIST:
                return Tables.LIST;
            case BaseDatabaseTable.PATH_FILE:
                return Tables.FILE;
            case BaseDatabaseTable.PATH_ITEM_FILE:
                return Tables.ITEM_FILE;
            case Tables.ITEM_RELATIONSHIP:
                return Tables.ITEM_RELATIONSHIP;
            case BaseDatabaseTable.PATH_BOOTH:
                return Tables.BOOTH;
            case BaseDatabaseTable.PATH_POLL:
                return Tables.POLL;
            case BaseDatabaseTable.PATH_FILTER:
                return Tables.FILTER;
            case BaseDatabaseTable.PATH_SURVEY:
                return Tables.SURVEYS;
            case BaseDatabaseTable.PATH_SURVEY_QUESTIONS:
                return Tables.SURVEY_QUESTIONS;
            case BaseDatabaseTable.PATH_SURVEY_REFERENCE:
                return Tables.SURVEY_REFERENCE;
            case BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING:
                return Tables.SURVEY_LIST_MAPPING;
            case BaseDatabaseTable.PATH_LEAD:
                return Tables.LEAD;
            case BaseDatabaseTable.PATH_ITEM_RATINGS:
                return Tables.ITEM_RATINGS;
            case BaseDatabaseTable.PATH_SHOWUP:
                return Tables.SHOWUPS;
            case BaseDatabaseTable.PATH_NOTIFICATIONS:
                return Tables.NOTIFICATIONS;
            case BaseDatabaseTable.PATH_USER_SYNC:
                return Tables.USER_SYNC;
            case BaseDatabaseTable.PATH_USER_GROUP:
                return Tables.USER_GROUP;
            case BaseDatabaseTable.PATH_GROUP:
                return Tables.GROUP;
            case BaseDatabaseTable.PATH_BADGE:
                return Tables.BADGES;
            case BaseDatabaseTable.PATH_BEACON_MESSAGES:
            case BaseDatabaseTable.PATH_BEACON_UPDATE:
                return Tables.BEACON_MESSAGES;
            default:
                return null;
        }
    }

    /** The table and the rows a write uri points at */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        /**
         * Arguments are dropped when there is no condition, so args() adds none ahead of the
         * caller's. A condition without placeholders, such as item_id IS NULL, gets an empty
         * array, which args() also treats as none.
         */
        Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = where == null ? null : args;
        }
    }

    private static Target targetOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        String root = s.get(0);
        // The row condition takes its id from the second segment or, for the longer forms, from
        // the last or third segment.
        String table = tableOf(root);
        if (table == null) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int n = s.size();
        // A bare root addresses the whole table, limited only by the caller's selection.
        if (n == 1) {
            return new Target(table, null);
        }
        String second = s.get(1);
        String last = s.get(n - 1);
        switch (root) {
            case ItemTable.PATH_ITEM:
                // Example: item/complete/42 targets id 42 with complete = 1 only, while item/42
                // targets every row with id 42, complete or not.
                if (BaseDatabaseTable.PATH_COMPLETE.equals(second) && n >= 3) {
                    return new Target(table, "id = ? AND complete = 1", last);
                }
                if (BaseDatabaseTable.PATH_LIST.equals(second) && n >= 3) {
                    return new Target(table, "list_id = ?", s.get(2));
                }
                return new Target(table, "id = ?", second);
            case BaseDatabaseTable.PATH_USER:
                // The follow paths write the connection table, not the user table.
                if ((BaseDatabaseTable.PATH_USER_FOLLOWED_BY.equals(second)) && n >= 3) {
                    return new Target(Tables.CONNECTION, "connection_user_id = ?", last);
                }
                if ((BaseDatabaseTable.PATH_USER_FOLLOWING.equals(second)) && n >= 3) {
                    return new Target(Tables.CONNECTION, "following_user_id = ?", last);
                }
                return new Target(table, "user_id = ?", second);
            case BaseDatabaseTable.PATH_ACTIVITY:
                if (BaseDatabaseTable.PATH_ACTIVITY_GROUP.equals(second) && n >= 3) {
                    return new Target(table, "activity_group_id = ?", last);
                }
                if (BaseDatabaseTable.PATH_MAPPING_ID.equals(second) && n >= 3) {
                    return new Target(table, "mapping_id = ?", last);
                }
                return new Target(table, "activity_id = ?", second);
            case BaseDatabaseTable.PATH_ACTIVITY_GROUP:
                if (ActivityGroupTable.PATH_GROUPING.equals(second) && n >= 3) {
                    return new Target(table, "grouping_id = ?", last);
                }
                return new Target(table, "activity_group_id = ?", second);
            case BaseDatabaseTable.PATH_LIST:
                return new Target(table, "list_id = ?", second);
            case BaseDatabaseTable.PATH_FILE:
                if (BaseDatabaseTable.PATH_LIST.equals(second) && n >= 3) {
                    return new Target(table, "file_list_id = ?", last);
                }
                return new Target(table, "file_id = ?", second);
            case BaseDatabaseTable.PATH_ITEM_FILE:
                if (ItemTable.PATH_ITEM.equals(second) && n >= 3) {
                    return new Target(table, "item_file_item_id = ?", last);
                }
                return new Target(table, "item_file_id = ?", second);
            case Tables.ITEM_RELATIONSHIP:
                if ("source".equals(second) && n >= 3) {
                    return new Target(table, "source_item_id = ?", last);
                }
                if ("target".equals(second) && n >= 3) {
                    return new Target(table, "target_item_id = ?", last);
                }
                return new Target(table, "item_relationship_id = ?", second);
            case BaseDatabaseTable.PATH_BOOTH:
                if (BaseDatabaseTable.PATH_LEVEL.equals(second) && n >= 3) {
                    return new Target(table, "level_id = ?", last);
                }
                return new Target(table, "id = ?", second);
            case BaseDatabaseTable.PATH_POLL:
                if (ItemTable.PATH_ITEM.equals(second) && n >= 3) {
                    return new Target(table, "item_id = ?", last);
                }
                // poll/global targets polls without an item and binds nothing.
                if (BaseDatabaseTable.PATH_GLOBAL.equals(second)) {
                    return new Target(table, "item_id IS NULL");
                }
                return new Target(table, "poll_id = ?", second);
            case BaseDatabaseTable.PATH_FILTER:
                if (BaseDatabaseTable.PATH_LIST.equals(second) && n >= 3) {
                    return new Target(table, "list_id = ?", last);
                }
                return new Target(table, "filter_id = ?", second);
            case BaseDatabaseTable.PATH_SURVEY:
                if (ItemTable.PATH_ITEM.equals(second) && n >= 3) {
                    return new Target(table, "item_id = ?", s.get(2));
                }
                return new Target(table, "survey_id = ?", second);
            case BaseDatabaseTable.PATH_SURVEY_QUESTIONS:
                if (BaseDatabaseTable.PATH_SURVEY.equals(second) && n >= 3) {
                    return new Target(table, "survey_id = ?", last);
                }
                return new Target(table, "question_id = ?", second);
            case BaseDatabaseTable.PATH_SURVEY_REFERENCE:
                if (BaseDatabaseTable.PATH_MAPPING_ID.equals(second) && n >= 3) {
                    return new Target(table, "mapping_id = ?", last);
                }
                if (BaseDatabaseTable.PATH_SURVEY_ID.equals(second) && n >= 3) {
                    return new Target(table, "survey_id = ?", last);
                }
                return new Target(table, "_id = ?", second);
            case BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING:
                return new Target(table, "list_mapping_id = ?", second);
            case BaseDatabaseTable.PATH_LEAD:
                if (BaseDatabaseTable.PATH_LEAD_TEMP.equals(second) && n >= 3) {
                    return new Target(table, "lead_temp_id = ?", last);
                }
                // The all-except-unsynced path gets no row condition for writes, so it addresses
                // the whole lead table.
                if (BaseDatabaseTable.PATH_ALL_EXCEPT_UNSYNCED.equals(second)) {
                    return new Target(table, null);
                }
                return new Target(table, "lead_id = ?", second);
            case BaseDatabaseTable.PATH_ITEM_RATINGS:
                if (ItemTable.PATH_ITEM.equals(second) && n >= 3) {
                    return new Target(table, "item_id = ?", last);
                }
                return new Target(table, "rating_id = ?", second);
            case BaseDatabaseTable.PATH_SHOWUP:
                if (ItemTable.PATH_ITEM.equals(second) && n >= 3) {
                    return new Target(table, "session_id = ?", last);
                }
                return new Target(table, "_id = ?", second);
            case BaseDatabaseTable.PATH_NOTIFICATIONS:
                return new Target(table, "notification_id = ?", second);
            case BaseDatabaseTable.PATH_USER_SYNC:
                // user_sync/<type>/<mappingId> binds two arguments in that order; user_sync/<type>
                // binds only the type.
                if (n >= 3) {
                    return new Target(table, "type = ? AND mapping_id = ?", second, last);
                }
                return new Target(table, "type = ?", second);
            case BaseDatabaseTable.PATH_GROUP:
                // group/user/<id> writes the user_group link table by group_user_id.
                if (BaseDatabaseTable.PATH_USER.equals(second) && n >= 3) {
                    return new Target(Tables.USER_GROUP, "group_user_id = ?", last);
                }
                return new Target(table, "group_id = ?", second);
            case BaseDatabaseTable.PATH_BADGE:
                return new Target(table, "badge_id = ?", second);
            case BaseDatabaseTable.PATH_BEACON_MESSAGES:
                return new Target(table, "beacon_message_id = ?", second);
            default:
                // Roots without a case here, such as the leaderboard, take the second segment as
                // _id.
                return new Target(table, "_id = ?", second);
        }
    }

    private static boolean exists(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        // Limit 1: only whether a row exists matters.
        Cursor c = db.query(table, new String[]{"_id"}, where, whereArgs, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * @return content://authority/first-segment
     */
    private static Uri rootUri(Uri uri) {
        List<String> s = uri.getPathSegments();
        Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority());
        if (!s.isEmpty()) {
            builder.appendPath(s.get(0));
        }
        return builder.build();
    }

    private void notifyChanged(Uri uri) {
        Uri root = rootUri(uri);
        Set<Uri> pending = mBatchNotifications.get();
        List<Uri> toNotify = new ArrayList<>();
        toNotify.add(root);
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // User writes also reach the leaderboard uri, survey reference and list mapping writes the
        // survey root, and filter writes the item root, so cursors watching those roots reload as
        // well.
        if (BaseDatabaseTable.PATH_USER.equals(first)) {
            toNotify.add(UserTable.LEADERBOARD_URI);
        } else if (BaseDatabaseTable.PATH_SURVEY_REFERENCE.equals(first)
                || BaseDatabaseTable.PATH_SURVEY_LIST_MAPPING.equals(first)) {
            toNotify.add(SurveyTable.CONTENT_URI);
        } else if (BaseDatabaseTable.PATH_FILTER.equals(first)) {
            toNotify.add(ItemTable.CONTENT_URI);
        }
        // Inside applyBatch the uris only join the pending set; outside, each is notified at once
        // when a context exists.
        if (pending != null) {
            pending.addAll(toNotify);
        } else if (getContext() != null) {
            for (Uri u : toNotify) {
                getContext().getContentResolver().notifyChange(u, null);
            }
        }
    }

    private static String sort(String sortOrder, String defaultSort) {
        // A blank order counts as none, so whitespace alone also falls back to the default.
        return StringUtils.isBlank(sortOrder) ? defaultSort : sortOrder;
    }

    private static String and(String first, String second) {
        if (StringUtils.isBlank(first)) {
            return StringUtils.isBlank(second) ? null : second;
        }
        if (StringUtils.isBlank(second)) {
            return first;
        }
        // Each side is parenthesised so an OR inside one cannot widen the other: a OR b with c
        // gives (a OR b) AND (c).
        return "(" + first + ") AND (" + second + ")";
    }

    private static String[] args(String[] first, String[] second) {
        // Path arguments come first, just as and() puts the path condition first, so placeholders
        // line up. Example: {5} and {y} give {5, y}; a null or empty side returns the other array
        // itself.
        if (first == null || first.length == 0) {
            return second;
        }
        if (second == null || second.length == 0) {
            return first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
