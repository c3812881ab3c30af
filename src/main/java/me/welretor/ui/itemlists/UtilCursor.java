/*
 * Holds the column lists and matching positions used to read rows from the app's SQLite tables,
 * plus small helpers that inspect item rows and look up a list's sort order. Every nested
 * interface except IGroupConstants pairs a PROJECTION array, passed as the columns of a query,
 * with int constants giving each column's position in that array, so callers read values by index
 * instead of by name. That pairing holds only while each constant equals its column's position, so
 * inserting or reordering a column means renumbering every later constant. The two has-methods
 * expect a cursor built from IItemsQuery.PROJECTION and already moved onto a row, while
 * getSortOrder opens and closes its own database connection.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import me.welretor.db.dao.DataBaseHelper;
import me.welretor.model.ListSortOrder;
import me.welretor.util.DDLog;

/**
 * Static helpers and constant holders only; nothing here keeps state between calls.
 */
public class UtilCursor {

	// Expects a cursor built from IItemsQuery.PROJECTION
	public static boolean hasTimigs(Cursor cursor) {
		// Starts false so the catch path below also reports no timings.
		boolean hasTimings = false;
		try {
			long endDate = cursor
					.getLong(IItemsQuery.END_DATE);
			long startData = cursor
					.getLong(IItemsQuery.START_DATE);
			// Both dates must be nonzero. For example, start 1000 with end 0 gives false, and
			// start 1000 with end 2000 gives true.
			if (endDate != 0 && startData != 0) {
				hasTimings = true;
			}
		} catch (Exception e) {
			// Any exception from reading the two columns is logged and swallowed, so the method
			// returns false. This covers a cursor not placed on a row or one built from another
			// projection.
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
		}
		return hasTimings;
	}

	// Expects a cursor built from IItemsQuery.PROJECTION
	public static boolean hasSummary(Cursor c) {
		// Reads position 24, "items.summary". Only null counts as missing, so an empty string
		// still returns true.
		String summary = c.getString(IItemsQuery.SUMMARY);
		if (summary != null) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public static boolean hasSubjectDescription(Cursor c) {
		return false;
	}

	/**
	 * Only _id and user_id are qualified with the user table. The other names are bare, so a query
	 * using this list relies on them not clashing with any joined table.
	 */
	public interface IUserQuery {
		final String[] PROJECTION = { "user._id", "user.user_id", "company",
				"first_name", "image_url",
				"last_name", "title", "user_name",
				"wants_message", "score" };

		final int _ID = 0;
		final int USER_ID = 1;
		final int COMPANY = 2;
		final int FIRST_NAME = 3;
		final int IMAGE_URL = 4;
		final int LAST_NAME = 5;
		final int TITLE = 6;
		final int USER_NAME = 7;
		final int WANTS_MESSAGE = 8;
		final int SCORE = 9;
	}

	/**
	 * A wider user row than IUserQuery: 24 columns at positions 0 to 23, adding contact,
	 * social-link and follow fields.
	 */
	public interface IUserDetailsQuery {
		public static final String[] PROJECTION = { "user._id", "user.user_id",
				"city", "bio", "company",
				"email_address", "facebook_user_id",
				"first_name", "image_url",
				"is_oauth_connected_to_facebook",
				"is_oauth_connected_to_twitter",
				"is_oauth_connected_to_linkedin",
				"is_disabled", "last_name", "phone",
				"registration_id", "title",
				"twitter_user_name", "user_name",
				"wants_message", "is_followed_by_current_user",
				"is_following_current_user", "linked_in_id",
				"score" };

		public static final int _ID = 0;
		public static final int USER_ID = 1;
		public static final int CITY = 2;
		public static final int BIO = 3;
		public static final int COMPANY = 4;
		public static final int EMAIL_ADDRESS = 5;
		public static final int FACEBOOK_USER_ID = 6;
		public static final int FIRST_NAME = 7;
		public static final int IMAGE_URL = 8;
		/**
		 * The three IS_CONNECTED constants read the is_oauth_connected_to columns in the order
		 * facebook, twitter, linkedin. IItemRatingsQuery lists them as facebook, linkedin,
		 * twitter, so the positions are not interchangeable between the two.
		 */
		public static final int IS_CONNECTED_FACEBOOK = 9;
		public static final int IS_CONNECTED_TWITTER = 10;
		public static final int IS_CONNECTED_LINKEDIN = 11;
		public static final int IS_DISABLED = 12;
		public static final int LAST_NAME = 13;
		public static final int PHONE = 14;
		public static final int REGISTRATION_ID = 15;
		public static final int TITLE = 16;
		public static final int TWITTER_USER_NAME = 17;
		public static final int USER_NAME = 18;
		public static final int WANTS_MESSAGE = 19;
		public static final int IS_FOLLOWED_BY_CURRENT_USER = 20;
		public static final int IS_FOLLOWING_CURRENT_USER = 21;
		public static final int LINKED_IN_ID = 22;
		public static final int SCORE = 23;
	};

	/**
	 * The projection hasTimigs and hasSummary expect: 29 item columns at positions 0 to 28.
	 */
	public interface IItemsQuery {
		final String[] PROJECTION = { "items._id",
				"items.id",
				"items.description",
				"items.image_url",
				"items.name",
				"items.list_id",
				"items.user_fav",
				"items.average_rating",
				"items.city",
				"items.state",
				"items.longitude",
				"items.latitude",
				"items.distance",
				"items.location",
				"items.display_order",
				"items.complete",
				"items.can_message",
				"items.can_request_information",
				"items.has_requested_information",
				"items.start_date",
				"items.end_date",
				"items.session_track_ids",
				"items.filter_ids",
				"items.survey_ids",
				"items.summary",
				"items.booth_identifier",
				"items.item_title",
				"items.item_company",
				"items.item_last_name" };

		final int _ID = 0;
		final int ID = 1;
		final int DESCRIPTION = 2;
		final int IMAGE_URL = 3;
		final int NAME = 4;
		final int LIST_ID = 5;
		final int USER_FAV = 6;
		final int AVERAGE_RATING = 7;
		final int CITY = 8;
		final int STATE = 9;
		final int LONGITUDE = 10;
		final int LATITUDE = 11;
		final int DISTANCE = 12;
		final int LOCATION = 13;
		final int DISPLAY_ORDER = 14;
		final int COMPLETE = 15;
		final int CAN_MESSAGE = 16;
		final int CAN_REQUEST_INFORMATION = 17;
		final int HAS_REQUESTED_INFORMATION = 18;
		/**
		 * hasTimigs reads these two positions and treats a 0 in either as no timing.
		 */
		final int START_DATE = 19;
		final int END_DATE = 20;
		final int SESSION_TRACK_IDS = 21;
		final int FILTER_IDS = 22;
		final int SURVEY_IDS = 23;
		final int SUMMARY = 24;
		final int BOOTH_IDENTIFIER = 25;
		/**
		 * TITLE, COMPANY and LAST_NAME read item_title, item_company and item_last_name from the
		 * items table, not user columns.
		 */
		final int TITLE = 26;
		final int COMPANY = 27;
		final int LAST_NAME = 28;
	}

	/**
	 * group_concat(filter.color) is an aggregate, so COLORS holds one string per group the query
	 * forms. SQLite joins the colors with commas by default, for example "red,blue".
	 */
	public interface IAgendaQuery {
		final String[] PROJECTION = {
				"items._id",
				"items.id",
				"items.list_id",
				"items.name",
				"items.description",
				"items.image_url",
				"items.start_date",
				"items.end_date",
				"items.location",
				"items.display_order",
				"group_concat(filter.color)",
				"items.summary" };

		final int _ID = 0;
		final int ITEM_ID = 1;
		final int LIST_ID = 2;
		final int NAME = 3;
		final int DESCRIPTION = 4;
		final int IMAGE_URL = 5;
		/**
		 * ITEM_START_TIME and ITEM_END_TIME read items.start_date and items.end_date.
		 */
		final int ITEM_START_TIME = 6;
		final int ITEM_END_TIME = 7;
		final int LOCATION = 8;
		final int DISPLAY_ORDER = 9;
		final int COLORS = 10;
		final int SUMMARY = 11;

	}

	/**
	 * SORT is the same column getSortOrder reads by name from the list table.
	 */
	public interface IListQuery {
		final String[] PROJECTION = { "list._id",
				"list_id", "name", "description",
				"type", "sort", "image_url",
				"is_hidden", };

		final int _ID = 0;
		final int LIST_ID = 1;
		final int NAME = 2;
		final int DESCRIPTION = 3;
		final int TYPE = 4;
		final int SORT = 5;
		final int IMAGE_URL = 6;
		final int IS_HIDDEN = 7;

	}

	/**
	 * Apart from _id, every column carries a file_ prefix. The constant names drop it, so NAME
	 * reads file_name and URL reads file_url.
	 */
	public interface IFileQuery {
		final String[] PROJECTION = { "file._id", "file_id",
				"file_name", "file_url",
				"file_display_order", "file_list_id", };

		final int _ID = 0;
		final int FILE_ID = 1;
		final int NAME = 2;
		final int URL = 3;
		final int DISPLAY_ORDER = 4;
		final int LIST_ID = 5;

	}

	/**
	 * Same shape as IFileQuery, but the columns carry an item_file_ prefix and the last position
	 * is the owning item id rather than a list id.
	 */
	public interface IItemFileQuery {
		final String[] PROJECTION = { "item_file._id",
				"item_file_id", "item_file_name",
				"item_file_url",
				"item_file_display_order",
				"item_file_item_id" };

		final int _ID = 0;
		final int ITEM_FILE_ID = 1;
		final int NAME = 2;
		final int URL = 3;
		final int DISPLAY_ORDER = 4;
		final int ITEM_ID = 5;

	}

	/**
	 * One row per person tied to a session, with the person's name, id and picture read from the
	 * showups table itself.
	 */
	public interface IShowupQuery {
		final String[] PROJECTION = { "showups._id",
				"session_id",
				"user_first_name", "user_last_name",
				"user_id",
				"user_image_url" };
		final int _ID = 0;
		final int SESSION_ID = 1;
		final int FIRST_NAME = 2;
		final int LAST_NAME = 3;
		final int USER_ID = 4;
		final int USER_IMAGE_URL = 5;
	}

	public interface IMentionQuery {
		/**
		 * The alias given to the computed full name below. A caller can find that column either by
		 * this name or by position FULL_NAME.
		 */
		final String FULL_NAME_COLUMN = "fullname";

		/**
		 * SQLite's || joins first and last name with a space, so "Ann" and "Lee" become "Ann Lee".
		 * If either part is NULL, the whole result is NULL.
		 */
		final String[] PROJECTION = {
				"user._id",
				"user.user_id",
				"user.first_name",
				"user.last_name",
				"user.first_name || \" \" || user.last_name AS "
						+ FULL_NAME_COLUMN, "user.image_url" };
		final int _ID = 0;
		final int USER_ID = 1;
		final int FIRST_NAME = 2;
		final int LAST_NAME = 3;
		final int FULL_NAME = 4;
		final int IMAGE_URL = 5;
	}

	/**
	 * 32 columns. Positions 0 to 24 and 31 come from activity, and positions 25 to 30 come from
	 * the user table.
	 */
	public interface IActivityQuery {
		final String[] PROJECTION = { "activity._id",
				"activity.activity_id",
				"activity.call_to_action",
				"activity.checkin_associations", "activity.comments",
				"activity.created", "activity.images",
				"activity.likes", "activity.mapping_id",
				"activity.source_user_id",
				"activity.target_description", "activity.target_id",
				"activity.target_image_url", "activity.target_name",
				"activity.target_data_type", "activity.target_fact",
				"activity.target_fact_type",
				"activity.target_item_type", "activity.type",
				"activity.verb", "activity.activity_context",
				"activity.notes",
				"activity.activity_group_id",
				"activity.has_user_performed_current_action",
				"activity.is_promoted", "user.user_id",
				"user.first_name", "user.image_url",
				"user.last_name", "user.is_followed_by_current_user",
				"user.is_following_current_user", "activity.metadatatags"};

		final int _ID = 0;
		final int ACTIVITY_ID = 1;
		final int CALL_TO_ACTION = 2;
		final int CHECKIN_ASSOCIATIONS = 3;
		final int COMMENTS = 4;
		final int CREATED = 5;
		final int IMAGES = 6;
		final int LIKES = 7;
		final int MAPPING_ID = 8;
		final int SOURCE_USER_ID = 9;
		final int TARGET_DESCRIPTION = 10;
		final int TARGET_ID = 11;
		final int TARGET_IMAGE_URL = 12;
		final int TARGET_NAME = 13;
		final int TARGET_DATA_TYPE = 14;
		final int TARGET_FACT = 15;
		final int TARGET_FACT_TYPE = 16;
		final int TARGET_ITEM_TYPE = 17;
		final int TYPE = 18;
		final int VERB = 19;
		final int ACTIVITY_CONTEXT = 20;
		final int NOTES = 21;
		final int ACTIVITY_GROUP_ID = 22;
		final int HAS_USER_PERFORMED_CURRENT_ACTION = 23;
		final int IS_PROMOTED = 24;
		final int USER_ID = 25;
		final int USER_FIRST_NAME = 26;
		final int USER_IMAGE_URL = 27;
		final int USER_LAST_NAME = 28;
		final int USER_IS_FOLLOWED_BY_CURRENT_USER = 29;
		final int USER_IS_FOLLOWING_CURRENT_USER = 30;
		final int METADATATAGS = 31;
	}

	/**
	 * The trailing comma after the last entry adds no element, so the array still has 8 columns
	 * for positions 0 to 7.
	 */
	public interface IActivityGroupsQuery {
		final String[] PROJECTION = { "activity_group._id",
				"activity_group.activity_group_id",
				"activity_group.activities", "activity_group.type",
				"activity_group.verb", "activity_group.updated",
				"activity_group.number_activity_grouped",
				"activity_group.activity_type", };

		final int _ID = 0;
		final int ACTIVITY_GROUP_ID = 1;
		final int ACTIVITIES = 2;
		final int TYPE = 3;
		final int VERB = 4;
		final int UPDATED = 5;
		final int NUMBER_ACTIVITY_GROUPED = 6;
		final int ACTIVITY_TYPE = 7;
	}

	/**
	 * Reads items joined with item_relationship. ITEM_RELATIONSHIP at position 4 is the only
	 * column taken from item_relationship.
	 */
	public interface IItemRelationshipQuery {
		final String[] PROJECTION = { "items._id",
				"items.id", "items.name", "items.image_url",
				"item_relationship.item_relationship_type" };

		final int _ID = 0;
		final int ITEM_ID = 1;
		final int NAME = 2;
		final int IMAGE_URL = 3;
		final int ITEM_RELATIONSHIP = 4;
	}

	/**
	 * Some constant names differ from the columns they read. CREATED reads item_ratings.updated,
	 * ITEM_TOPIC_ID reads items.list_id, and the user columns run from position 12 to 32.
	 */
	public interface IItemRatingsQuery {
		final String[] PROJECTION = { "item_ratings._id",
				"item_ratings.comments", "item_ratings.updated",
				"item_ratings.is_disabled", "item_ratings.item_id",
				"item_ratings.rating", "item_ratings.rating_id",
				"item_ratings.user_id", "items.list_id",
				"items.image_url", "items.name",
				"items.description", "user.user_name",
				"user.first_name", "user.last_name",
				"user.is_disabled", "user.image_url",
				"user.email_address", "user.wants_message",
				"user.title", "user.company", "user.phone",
				"user.city", "user.facebook_user_id",
				"user.twitter_user_name",
				"user.is_oauth_connected_to_facebook",
				"user.is_oauth_connected_to_linkedin",
				"user.is_oauth_connected_to_twitter", "user.bio",
				"user.registration_id", "user.points",
				"user.rank", "user.linked_in_id" };
		final int _ID = 0;
		final int COMMENTS = 1;
		final int CREATED = 2;
		final int IS_DISABLED = 3;
		final int ITEM_ID = 4;
		final int RATING = 5;
		final int RATING_ID = 6;
		final int USER_ID = 7;
		final int ITEM_TOPIC_ID = 8;
		final int ITEM_IMAGE_URL = 9;
		final int ITEM_NAME = 10;
		final int ITEM_DESCRIPTION = 11;
		final int USER_USER_NAME = 12;
		final int USER_FIRST_NAME = 13;
		final int USER_LAST_NAME = 14;
		final int USER_IS_DISABLED = 15;
		final int USER_IMAGE_URL = 16;
		final int USER_EMAIL_ADDRESS = 17;
		final int USER_WANTS_MESSAGE = 18;
		final int USER_TITLE = 19;
		final int USER_COMPANY = 20;
		final int USER_PHONE = 21;
		final int USER_CITY = 22;
		final int USER_FACEBOOK_USER_ID = 23;
		final int USER_TWITTER_USER_NAME = 24;
		final int USER_IS_CONNECTED_FACEBOOK = 25;
		final int USER_IS_CONNECTED_LINKEDIN = 26;
		final int USER_IS_CONNECTED_TWITTER = 27;
		final int USER_BIO = 28;
		final int USER_REGISTRATION_ID = 29;
		final int USER_POINTS = 30;
		final int USER_RANK = 31;
		final int USER_LINKED_IN_ID = 32;
	}

	/**
	 * COMPLETED and STARTED come from survey_reference, so a query using this list must include
	 * that table alongside surveys.
	 */
	public interface ISurveysQuery {
		final String[] PROJECTION = { "surveys._id",
				"surveys.application_id",
				"survey_reference.complete",
				"survey_reference.started",
				"surveys.survey_id", "surveys.updated",
				"surveys.name", "surveys.description",
				"surveys.item_id",
				"surveys.is_global" };

		final int _ID = 0;
		final int APPLICATION_ID = 1;
		final int COMPLETED = 2;
		final int STARTED = 3;
		final int SURVEY_ID = 4;
		final int UPDATED = 5;
		final int NAME = 6;
		final int DESCRIPTION = 7;
		final int ITEM_ID = 8;
		final int IS_GLOBAL = 9;
	}

	/**
	 * The survey_reference columns on their own, with COMPLETED and STARTED at the same positions,
	 * 2 and 3, as in ISurveysQuery.
	 */
	public interface ISurveyReferenceQuery {
		final String[] PROJECTION = { "survey_reference._id",
				"survey_reference.item_id",
				"survey_reference.complete", "survey_reference.started",
				"survey_reference.survey_id" };

		final int _ID = 0;
		final int ITEM_ID = 1;
		final int COMPLETED = 2;
		final int STARTED = 3;
		final int SURVEY_ID = 4;
	}

	/**
	 * The constants are declared before the array here, but the same positional rule applies.
	 */
	public interface ISurveyQuestionsQuery {
		final int _ID = 0;
		final int DESCRIPTION = 1;
		final int NAME = 2;
		final int OPTIONS = 3;
		final int QUESTION_ID = 4;
		final int SURVEY_ID = 5;
		final int TYPE = 6;
		final int UPDATED = 7;
		final int MIN_SELECTIONS = 8;
		final int MAX_SELECTIONS = 9;
		final int POINTS = 10;
		/**
		 * DISPLAY_ORDER reads survey_questions.survey_display_order, the last of the 12 columns.
		 */
		final int DISPLAY_ORDER = 11;

		final String[] PROJECTION = { "survey_questions._id",
				"survey_questions.description", "survey_questions.name",
				"survey_questions.options",
				"survey_questions.question_id",
				"survey_questions.survey_id", "survey_questions.type",
				"survey_questions.updated", "survey_questions.min_selections",
				"survey_questions.max_selections",
				"survey_questions.points",
				"survey_questions.survey_display_order", };
	}

	/**
	 * IS_APPLIED at position 6 reads the column exactly as spelled in the array. Any rename must
	 * match the table's actual column name.
	 */
	public interface IFilterQuery {
		final String[] PROJECTION = { "filter._id",
				"filter.filter_id", "filter.filter_group_id",
				"filter.filter_name", "filter.filter_group_name",
				"filter.list_id", "filter.filer_is_applied",
				"filter.color", };

		final int _ID = 0;
		final int FILTER_ID = 1;
		final int FILTER_GROUP_ID = 2;
		final int FILTER_NAME = 3;
		final int FILTER_GROUP_NAME = 4;
		final int LIST_ID = 5;
		final int IS_APPLIED = 6;
		final int COLOR = 7;
	}

	public interface IUserSyncQuery {
		final String[] PROJECTION = { "user_sync._id", "user_sync.type",
				"user_sync.action_id", "user_sync.mapping_id",
				"user_sync.metadata", "user_sync.is_waitlisted", };

		final int _ID = 0;
		final int TYPE = 1;
		final int ACTION_ID = 2;
		final int MAPPING_ID = 3;
		final int METADATA = 4;
		final int IS_SYNCED = 5;
		final int IS_WAITLISTED = 6;
	}

	/**
	 * 23 columns at positions 0 to 22, every one prefixed lead_. The constant names drop the
	 * prefix, so TRY_NEXT reads lead_try_next_time.
	 */
	public interface ILeadsQuery {
		final String[] PROJECTION = { "lead._id", "lead.lead_first_name",
				"lead.lead_last_name", "lead.lead_updated", "lead.lead_id",
				"lead.lead_identifer", "lead.lead_synced",
				"lead.lead_image_url", "lead.lead_title", "lead.lead_user_id",
				"lead.lead_notes", "lead.lead_email", "lead.lead_scanned_data",
				"lead.lead_is_syncing", "lead.lead_temp_id",
				"lead.lead_scanned_at", "lead.lead_try_next_time",
				"lead.lead_scan_type", "lead.lead_source",
				"lead.lead_sync_retries", "lead.lead_company",
				"lead.lead_capturer_id", "lead.lead_qualification"};

		final int _ID = 0;
		final int FIRST_NAME = 1;
		final int LAST_NAME = 2;
		final int UPDATED = 3;
		final int LEAD_ID = 4;
		final int IDENTIFIER = 5;
		final int IS_SYNCED = 6;
		final int IMAGE_URL = 7;
		final int TITLE = 8;
		final int LEAD_USER_ID = 9;
		final int NOTES = 10;
		final int EMAIL = 11;
		final int SCANNED_DATA = 12;
		final int IS_SYNCING = 13;
		final int TEMP_ID = 14;
		final int SCANNED_AT = 15;
		final int TRY_NEXT = 16;
		final int LEAD_SCANTYPE = 17;
		final int LEAD_SOURCE = 18;
		final int LEAD_SYNC_RETRIES = 19;
		final int LEAD_COMPANY = 20;
		final int LEAD_CAPTURER_ID = 21;
		final int LEAD_QUALIFICATION = 22;
	}

	/**
	 * USER_ID reads notification_source_id. The name and picture at positions 11 to 13 come from
	 * the user table, so the query must join user.
	 */
	public interface INotificationQuery {
		final String[] PROJECTION = { "notifications._id",
				"notifications.notification_id",
				"notifications.notification_title", "notifications.notification_description",
				"notifications.notification_type", "notifications.notification_source_id",
				"notifications.notification_target_id", "notifications.notification_is_hidden",
				"notifications.notification_route",
				"notifications.notification_post_image_url",
				"notifications.notification_description_metadata_tags",
				"user.first_name", "user.last_name",
				"user.image_url", "notifications.notification_updated" };

		final int _ID = 0;
		final int NOTIFICATION_ID = 1;
		final int TITLE = 2;
		final int DESCRIPTION = 3;
		final int TYPE = 4;
		final int USER_ID = 5;
		final int TARGET_ID = 6;
		final int IS_HIDDEN = 7;
		final int ROUTE = 8;
		final int POST_IMAGE_URL = 9;
		final int DESCRIPTION_METADATA_TAGS = 10;
		final int FIRST_NAME = 11;
		final int LAST_NAME = 12;
		final int USER_IMAGE_URL = 13;
		final int UPDATED = 14;
	}

	/**
	 * Each row carries user columns at positions 4 to 8 and items columns at positions 10 to 13,
	 * so the query must join both tables to global_search_table.
	 */
	public interface IGlobalSearchQuery {
		final String[] PROJECTION = { "global_search_table._id",
				"global_search_table.global_search_type",
				"global_search_table.global_search_user_id",
				"global_search_table.global_search_item_id",
				"user.company", "user.first_name",
				"user.image_url", "user.last_name",
				"user.title",
				"global_search_table.global_search_section",
				"items.name",
				"items.summary",
				"items.start_date",
				"items.end_date" };

		final int _ID = 0;
		final int TYPE = 1;
		final int USER_ID = 2;
		final int ITEM_ID = 3;
		final int COMPANY = 4;
		final int FIRST_NAME = 5;
		final int IMAGE_URL = 6;
		final int LAST_NAME = 7;
		final int TITLE = 8;
		final int SECTION = 9;
		final int ITEM_NAME = 10;
		final int SUMMARY = 11;
		final int START_DATE = 12;
		final int END_DATE = 13;

	}

	public interface IGroupsQuery {
		/**
		 * _id is left unqualified, unlike the group_app columns beside it.
		 */
		final String[] PROJECTION = { "_id",
				"group_app.group_id", "group_app.group_name", };

		final int _ID = 0;
		final int GROUP_ID = 1;
		final int GROUP_NAME = 2;
	}
	/**
	 * Three columns: the row id, the hashtag's name and its count.
	 */
	public interface IHashtagQuery {
		final String[] PROJECTION = { "hashtag._id",
				"hashtag.name", "hashtag.count", };

		final int _ID = 0;
		final int HASHTAG_NAME = 1;
		final int HASHTAG_COUNT = 2;
	}

	public interface IBadgesQuery {
		/**
		 * Apart from the qualified _id, the names are bare and resolve against whatever tables the
		 * query reads.
		 */
		final String[] PROJECTION = { "badges._id",
				"badge_id", "name",
				"badge_description", "badge_disabled_image_url",
				"badge_image_url", "badges_display_order"};

		final int _ID = 0;
		final int BADGE_ID = 1;
		final int NAME = 2;
		final int DESCRIPTION = 3;
		final int DISABLED_IMAGE_URL = 4;
		final int IMAGE_URL = 5;
		final int DISPLAY_ORDER= 6;
	}

	/**
	 * Plain label strings with no projection or positions.
	 */
	public interface IGroupConstants {
		final String ALL = "All";
		final String YOUR_MATCHES = "Your Matches";
		final String SEARCH = "Search";
	}

	public interface IFilterGroupQuery {
		/**
		 * This projection has no _id column, unlike the others. A cursor built from it therefore
		 * cannot back an Android CursorAdapter, which requires one.
		 */
		final String[] PROJECTION = { "filter.filter_group_id",
				"filter.filter_group_name", "filter.filter_group_type",
				"filter.list_id" };

		final int FILTER_GROUP_ID = 0;
		final int FILTER_GROUP_NAME = 1;
		final int FILTER_GROUP_TYPE = 2;
		final int FILTER_LIST_ID = 3;
	}

	public interface IFilterGroupItemCountQuery {
		/**
		 * Aliasing filter_id as _id supplies the column CursorAdapter needs. Count(item_id) is an
		 * aggregate counting the non-null item_id values in each group the query forms.
		 */
		final String[] PROJECTION = { "filter.filter_name",
				"filter.filter_id as _id ", "Count(item_id)", };

		final int FILTER_NAME = 0;
		final int FILTER_ID = 1;
		final int FILTER_ITEM_COUNT = 2;
	}

	/**
	 * 15 beacon message columns at positions 0 to 14. HAS_SEEN is last.
	 */
	public interface IBeaconMessagesQuery {
		final String[] PROJECTION = {
				"beacon_messages._id",
				"beacon_messages.beacon_message_id",
				"beacon_messages.beacon_id",
				"beacon_messages.major_id",
				"beacon_messages.minor_id",
				"beacon_messages.beacon_message_type",
				"beacon_messages.seconds_to_trigger",
				"beacon_messages.name",
				"beacon_messages.title",
				"beacon_messages.body",
				"beacon_messages.action_button_text",
				"beacon_messages.action_button_link",
				"beacon_messages.start_time",
				"beacon_messages.end_time",
				"beacon_messages.has_seen"
		};

		final int _ID = 0;
		final int BEACON_MESSAGE_ID = 1;
		final int BEACON_ID = 2;
		final int MAJOR_ID = 3;
		final int MINOR_ID = 4;
		final int BEACON_MESSAGE_TYPE = 5;
		final int SECONDS_TO_TRIGGER = 6;
		final int NAME = 7;
		final int TITLE = 8;
		final int BODY = 9;
		final int ACTION_BUTTON_TEXT = 10;
		final int ACTION_BUTTON_LINK = 11;
		final int START_TIME = 12;
		final int END_TIME = 13;
		final int HAS_SEEN = 14;
	}

	/**
	 * A single-column projection. BEACON_ID is its only position.
	 */
	public interface IBeaconMessagesUUIDQuery {
		final String[] PROJECTION = {
				"beacon_messages.beacon_id"
		};

		final int BEACON_ID = 0;
	}

	/**
	 * Only the message id and its seen flag, at positions 0 and 1.
	 */
	public interface IBeaconMessagesHasSeenQuery {
		final String[] PROJECTION = {
				"beacon_messages.beacon_message_id",
				"beacon_messages.has_seen"
		};

		final int BEACON_MESSAGE_ID = 0;
		final int HAS_SEEN = 1;
	}

	/**
	 * Maps the sort integer stored for one list to a ListSortOrder. Returns UNKNOWN when no row
	 * matches or the stored number has no matching constant.
	 */
	public static ListSortOrder getSortOrder(String listId, Context context) {
		// Each call builds its own helper and connection, which are closed again before returning.
		DataBaseHelper dbh = new DataBaseHelper(context);
		SQLiteDatabase db = dbh.getReadableDatabase();
		ListSortOrder sortValue = ListSortOrder.UNKNOWN;
		// listId is passed as a bound argument rather than concatenated into the where clause.
		Cursor sort = db.query("list",
				new String[] { "sort" },
				"list_id = ?", new String[] { listId }, null,
				null, null);
		// Only the first matching row is used. Any further rows with the same list_id are ignored.
		if (sort.moveToFirst()) {
			// The stored integer is used as an ordinal, so 2 selects ListSortOrder.values()[2].
			int index = sort.getInt(sort.getColumnIndex("sort"));
			// Sanity Check for Order Int sent down
			if (index < ListSortOrder.values().length) {
				sortValue = ListSortOrder.values()[index];
			}
		}

		// The cursor is closed before the database it reads from.
		if (sort != null) {
			sort.close();
		}
		if (db != null) {
			db.close();
		}

		return sortValue;
	}
}
