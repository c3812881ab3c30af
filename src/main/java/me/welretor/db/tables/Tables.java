/*
 * Lists the SQLite table names that the table classes, the foreign-key clauses in References and
 * the content URIs build their SQL from, so each name is written in one place.
 */
package me.welretor.db.tables;

public interface Tables {

    String POLL = "poll";
	String USER = "user";
	String ATTRIBUTES = "attributes";
	String CONNECTION = "connection";
	String BOOTH = "booth";
	String ITEMS = "items";
    String ITEM_RELATIONSHIP = "item_relationship";
	/**
	 * The name is group_app, not group. GROUP is an SQL keyword and would need quoting in unquoted
	 * statements such as the one References.GROUP_ID builds.
	 */
	String GROUP = "group_app";
    String SURVEY_REFERENCE = "survey_reference";
    String SURVEY_LIST_MAPPING = "survey_list_mapping";
    String LEAD = "lead";
    String USER_GROUP = "user_group";
    String ACTIVITY = "activity";
    String ACTIVITY_GROUP="activity_group";
    String BADGES = "badges";
	String SURVEYS = "surveys";
	String SURVEY_QUESTIONS = "survey_questions";
    String SEARCH_SUGGEST = "search_suggest";
    String LIST = "list";
    String FILTER = "filter";
    String FILTER_REFERENCE = "filter_reference";
    String USER_SYNC = "user_sync";
    String HASHTAG = "hashtag";
    String NOTIFICATIONS = "notifications";
    String BEACON_MESSAGES = "beacon_messages";
    String GLOBAL_SEARCH_TABLE = "global_search_table";
    String CHECKIN = "checkin";
    String CHECKIN_ASSOCIATION = "checkin_associations";
    String ITEM_RATINGS = "item_ratings";
    String FILE = "file";
    String ITEM_FILE = "item_file";
    String SHOWUPS = "showups";

}
