/*
 * Shared base for the table classes. It supplies the Resources, the provider authority and base
 * content URI, the path segments that subclasses append to build their URIs, and a helper that
 * joins ids into one segment. Its static fields read from WelreTorApplication.getInstance() when
 * the class loads, so the application instance must be available before any table class is first
 * used.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class BaseDatabaseTable implements BaseColumns {
    /**
     * Loaded once when the class initializes; subclasses use it to read their MIME-type strings.
     */
    public static Resources resources = WelreTorApplication.getInstance()
            .getResources();

    /**
     * The same provider_authority resource that UserDumpDAO passes to applyBatch, so URIs built
     * from it address that provider.
     */
    public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Joins ids with commas for use as a single path segment: [12, 15] gives 12,15. An empty list
     * gives 0 rather than an empty string, so the segment is never empty. The list must not be
     * null, since isEmpty is called on it first.
     */
    static protected String createIdsCSV(List<String> itemIds) {
        String csvIds = "";
        if (itemIds.isEmpty()) {
            csvIds = "0";
        } else {
            for (String id : itemIds) {
                csvIds += id;
                if (itemIds.indexOf(id) < itemIds.size() - 1) {
                    csvIds += ",";
                }
            }
        }
        return csvIds;
    }

    /**
     * Path segments used in content URIs. Some of them also serve as SQL table names, as
     * PATH_ACTIVITY and PATH_BOOTH do in their createTable methods, so changing such a value
     * renames the table as well.
     */
    public static final String PATH_USER = "user";
    public static final String PATH_BEACON_UPDATE = "update_beacons";
    public static final String PATH_BEACON_MESSAGES = "beacon_messages";
    public static final String PATH_GROUP_NOT_HARDCODED = "not_hardcoded";
    /**
     * Has the same value as PATH_FOLLOWING below, so URIs built with either are identical.
     */
    public static final String PATH_USER_FOLLOWING = "following";
    public static final String PATH_USER_FOLLOWED_BY = "followed_by";
    public static final String PATH_NO_YOUR_MATCHES = "no_your_matches";
    public static final String PATH_IDS = "ids";
    public static final String PATH_UNANSWERED = "unanswered";
    public static final String PATH_SURVEY = "survey";
    public static final String PATH_SURVEY_QUESTIONS = "survey_questions";
    public static final String PATH_UPDATED_COMPLETED_SURVEYS = "update_completed_surveys";
    public static final String PATH_FILE = "file";
    public static final String PATH_ITEM_FILE = "item_file";
    public static final String PATH_BOOTH = "booth";
    public static final String PATH_AGENDA = "agenda";
    public static final String PATH_ALL = "all";
    public static final String PATH_ALL_EXCEPT_UNSYNCED = "all_expect_unsynced";
    public static final String PATH_HASHTAG = "hashtag";
    public static final String PATH_MENTION = "mention";
    public static final String PATH_SESSION_TRACKS = "session_track";
    public static final String PATH_LEAD = "lead";
    public static final String PATH_EXCLUDE = "exclude";
    public static final String PATH_FAVORITES = "favorites";
    public static final String PATH_ITEM = "item";
    public static final String PATH_ITEM_RATINGS = "item_ratings";
    public static final String PATH_ITEM_TIMING = "item_timing";
    public static final String PATH_ACTIVITY = "activity";
    public static final String PATH_DAYS = "days";
    public static final String PATH_SHOWUP = "showup";
    public static final String PATH_BADGE = "badge";
    public static final String PATH_ACTIVITY_GROUP = "activity_group";
    public static final String PATH_SEARCH = "search";
    public static final String PATH_LOCAL = "local";
    public static final String PATH_GLOBAL = "global";
    public static final String PATH_LIST = "list";
    public static final String PATH_FRIEND = "friends";
    public static final String PATH_SUBJECT = "subject";
    public static final String PATH_NOTIFICATIONS = "notification";
    public static final String PATH_GROUP = "group";
    public static final String PATH_COMPLETE = "complete";
    public static final String PATH_GLOBAL_SEARCH = "global_search";
    public static final String PATH_USER_SYNC = "user_sync";
    public static final String PATH_MAPPING_ID = "mapping_id";
    public static final String PATH_EVENT_UPDATION = "event_changed";
    public static final String PATH_NOTIFICATIONS_COUNT = "count";
    public static final String PATH_FOLLOWING = "following";
    public static final String PATH_CHEKIN = "checkin";
    public static final String PATH_SURVEY_REFERENCE = "survey_reference";
    public static final String PATH_SURVEYS = "surveys";
    /**
     * Concatenated without a separator, giving listtype.
     */
    public static final String PATH_LIST_TYPE = PATH_LIST + "type";
    public static final String PATH_SESSION_TRACK_REFERENCE = "session_track_reference";
    public static final String PATH_FILTER = "filter";
    public static final String PATH_FILTER_REFERENCE = "filter_reference";
    public static final String PATH_FILTER_ITEM_COUNT = "filter_item_count";
    public static final String PATH_LEAD_TEMP = "temp";
    public static final String PATH_POLL = "poll";
    public static final String PATH_POLL_REFERENCE ="poll_reference";
    public static final String PATH_REQUEST_ID = "request_id";
    public static final String PATH_SURVEY_ID = "survey_id";
    public static final String PATH_SURVEY_LIST_MAPPING = "survey_list_mapping";
    public static final String PATH_POINT = "point";
    public static final String PATH_LEVEL = "level";
    public static final String PATH_LEADERBOARD = "leaderboard";
    /**
     * Evaluates to user_group.
     */
    public static final String PATH_USER_GROUP = PATH_USER + "_" + PATH_GROUP;
    public static final String PATH_USER_POINTS = "user_points";
}
