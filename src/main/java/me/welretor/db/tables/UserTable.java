/*
 * Declares the user table: its columns, sort orders, CREATE and DROP SQL, and content URIs for
 * single users, id lists, group members, group points, leaderboards, search, mentions and follow
 * relations. The URI builders and the is* predicates share one path layout, user/{kind}/{arg}, and
 * each predicate decides by reading path segments 0 and 1. Mention search passes its search term
 * and excluded ids as query parameters instead of path segments.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import me.welretor.R;

import org.apache.commons.lang3.StringUtils;

public class UserTable extends BaseDatabaseTable {


    /**
     * LOCALIZED is Android's locale-aware collation. user_id breaks ties between equal last names
     * so the order is stable.
     */
    public static final String DEFAULT_SORT_ALPHA = UserColumns.LAST_NAME + " COLLATE LOCALIZED, " + UserColumns.USER_ID;
    public static final String SCORE_SORT = UserColumns.SCORE + " DESC";
    /**
     * COLLATE binds only to last_name. first_name, the primary key, uses the default binary
     * comparison.
     */
    public static final String NAME_SORT_LOCALIZED = UserColumns.FIRST_NAME+","+UserColumns.LAST_NAME+" COLLATE LOCALIZED" ;
    public static final String NEW_DEFAULT_SORT_ALPHA = UserColumns.LAST_NAME + " ASC";
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(Tables.USER).build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_users_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_users_mimeType_item);
    /**
     * Query parameter key whose value is a comma-joined list of user ids.
     */
    public static final String EXCLUDED_USER_IDS = "ExcludedUserIds";
    /**
     * Sits at leaderboard/ and not under user/, so isUserUri returns false for these URIs.
     */
    public static final Uri LEADERBOARD_URI = BASE_CONTENT_URI.buildUpon().appendPath("leaderboard").build();
    public static Uri buildSearchUri(String query){
    	return CONTENT_URI.buildUpon().appendPath("search").appendPath(query).build();
    }

    /**
     * Joins the ids with commas into one path segment under user/ids. An empty list gives an empty
     * segment.
     */
    public static Uri buildUserListApi(List<String> userIds){
        String idCSV = "";
        for(String id : userIds){
            idCSV+=id;
            // indexOf returns the first position of an id, so duplicates follow that position. For
            // example, ["a","b","a"] yields "a,b,a," because the last "a" is found at 0.
            if(userIds.indexOf(id)<userIds.size()-1){
                idCSV+=",";
            }
        }

        return CONTENT_URI.buildUpon().appendPath("ids").appendPath(idCSV).build();
    }



    // Static URI builders
    public static Uri buildGetByUserId(String userId) {
        return CONTENT_URI.buildUpon().appendPath(userId).build();
    }
	public static Uri buildGetUserPointsInGroup(String groupId){
		// The literal "point" segment keeps this apart from buildGetUserInGroup's group/{groupId}.
		return CONTENT_URI.buildUpon().appendPath("group").appendPath("point").appendPath(groupId).build();
	}
	public static Uri buildGetUserInGroup(String groupId){
		return CONTENT_URI.buildUpon().appendPath("group").appendPath(groupId).build();
	}
	public static Uri buildLeaderboardForUserGroupUri(String groupId) {
		return LEADERBOARD_URI.buildUpon().appendPath("group").appendPath(groupId).build();
	}

    public static Uri buildMentionSearchUri(String search, List<String> userIdMatches) {
       // StringUtils.join gives "" for an empty list. For example, ["u1","u2"] becomes
       // ExcludedUserIds=u1,u2.
       return CONTENT_URI.buildUpon().appendPath("mention")
               .appendQueryParameter("search",search)
               .appendQueryParameter(EXCLUDED_USER_IDS, StringUtils.join(userIdMatches ,","))
               .build();

    }

    public static Uri buildMentionUri() {
        return CONTENT_URI.buildUpon().appendPath("mention")
                .build();
    }

    public static boolean isUserSearch(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Checking the size first keeps get(1) from throwing on a bare user/ URI.
		return segments.size()>1&&"search".equals(segments.get(1)) && Tables.USER.equals(segments.get(0));
	}

    public static boolean isUserUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Has no size check, so a URI with no path segments throws IndexOutOfBoundsException here.
        return Tables.USER.equals(segments.get(0));
    }

    public static boolean isUserListUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The literal "user" equals Tables.USER. Its match is user/ids/{csv}, the shape
        // buildUserListApi produces.
        return segments.size()>1&&"user".equals(segments.get(0)) && "ids".equals(segments.get(1));
    }

    public static Uri buildUserFollowedByUri(String withUserId){
        return CONTENT_URI.buildUpon().appendPath("followed_by").appendPath(withUserId).build();
    }
    public static Uri buildUserFollowingUri(String withUserId){
        return CONTENT_URI.buildUpon().appendPath("following").appendPath(withUserId).build();
    }

    public static boolean isUserFollowedBy(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Matches user/followed_by/{id}, the shape buildUserFollowedByUri produces.
        return segments.size()>1&&"followed_by".equals(segments.get(1)) && Tables.USER.equals(segments.get(0));
    }
    public static boolean isUserFollowing(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size()>1&&"following".equals(segments.get(1)) && Tables.USER.equals(segments.get(0));
    }

	public interface UserColumns {
		public static final String USER_ID = "user_id";
		public static final String CITY = "city";
		public static final String BIO = "bio";
		public static final String COMPANY = "company";
		public static final String EMAIL_ADDRESS = "email_address";
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		public static final String FACEBOOK_USER_ID = "facebook_user_id";
		public static final String LINKED_IN_ID = "linked_in_id";
		public static final String IMAGE_URL = "image_url";
		public static final String PHONE = "phone";
		public static final String TITLE = "title";
		public static final String REGISTRATION_ID = "registration_id";
		public static final String USER_NAME = "user_name";
        public static final String IS_GUEST = "is_guest";
        public static final String IS_DISABLED = "is_disabled";
        public static final String IS_COMPLETE = "is_complete";
        public static final String WANTS_MESSAGE = "wants_message";
        public static final String IS_CONNECTED_FACEBOOK = "is_oauth_connected_to_facebook";
        public static final String IS_CONNECTED_TWITTER = "is_oauth_connected_to_twitter";
        public static final String IS_CONNECTED_LINKEDIN = "is_oauth_connected_to_linkedin";
        public static final String TWITTER_USER_NAME = "twitter_user_name";
        public static final String IS_FOLLOWED_BY_CURRENT_USER = "is_followed_by_current_user";
        public static final String IS_FOLLOWING_CURRENT_USER = "is_following_current_user";
		public static final String POINTS = "points";
        public static final String RANK = "rank";
		public static final String SCORE = "score";
	}
	
	public static void createTable(final SQLiteDatabase db) {
        // The connection and follow flags are stored as TEXT, and is_guest and is_complete as
        // INTEGER, so readers must parse each type accordingly.
        db.execSQL(
                     "CREATE TABLE " + Tables.USER  + " ("
                   + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        		   + UserColumns.USER_ID + " TEXT NOT NULL,"
                   + UserColumns.CITY + " TEXT,"
                   + UserColumns.BIO + " TEXT, "
                   + UserColumns.COMPANY + " TEXT, "
                   + UserColumns.EMAIL_ADDRESS + " TEXT, "
                   + UserColumns.FACEBOOK_USER_ID + " TEXT, "
                   + UserColumns.LINKED_IN_ID + " TEXT, "
                   + UserColumns.FIRST_NAME + " TEXT, "
                   + UserColumns.IMAGE_URL + " TEXT, "
                   + UserColumns.IS_CONNECTED_FACEBOOK+ " TEXT, "
                   + UserColumns.IS_CONNECTED_TWITTER +" TEXT ,"
                   + UserColumns.IS_CONNECTED_LINKEDIN  + " TEXT ,"
                   + UserColumns.IS_FOLLOWED_BY_CURRENT_USER+" TEXT ,"
                   + UserColumns.IS_FOLLOWING_CURRENT_USER +" TEXT ,"
                   + UserColumns.IS_GUEST + " INTEGER DEFAULT 0,"
                   + UserColumns.IS_DISABLED+" TEXT, "
                   + UserColumns.LAST_NAME + " TEXT,"
                   + UserColumns.PHONE + " TEXT,"
                   + UserColumns.REGISTRATION_ID + " TEXT,"
                   + UserColumns.TITLE + " TEXT,"
                   + UserColumns.TWITTER_USER_NAME + " TEXT,"
                   + UserColumns.IS_COMPLETE + " INTEGER DEFAULT 1, "
                   + UserColumns.USER_NAME + " TEXT,"
                   + UserColumns.WANTS_MESSAGE + " INTEGER,"
					+ UserColumns.POINTS + " INTEGER,"
                   + UserColumns.RANK + " INTEGER,"
					+ UserColumns.SCORE + " INTEGER,"
                   + "UNIQUE ("+ UserColumns.USER_ID+" ,  "+UserColumns.IS_COMPLETE+ ") ON CONFLICT REPLACE)"
        );
    }
	public static void dropTable(final SQLiteDatabase db) {
     db.execSQL("DROP TABLE IF EXISTS "  + Tables.USER );
    }

    private static void createIndex(final SQLiteDatabase db) {
        // Has no IF NOT EXISTS, so calling it twice on one database throws.
        db.execSQL("CREATE INDEX "  + " user_user_id ON " + Tables.USER + "( user_id )");
    }


}
