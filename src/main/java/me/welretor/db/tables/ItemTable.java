/*
 * Defines the main items table and its content URIs. The URIs cover search, single items,
 * complete-flag variants, agenda ranges, comma-separated id sets, filters and per-user agenda
 * timing. It also provides the ORDER BY clauses used for alphabetical, chronological,
 * display-order, last-name and speaker listings, and maps a stored sort number to one of them.
 * isItemUri and isBusinessSearch read back URI path segments in the same layout the builders
 * write.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.model.ListSortOrder;
import me.welretor.util.DDLog;

public class ItemTable extends BaseDatabaseTable {
	
	public static final String PATH_ITEM = "item";
	
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM).build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_businesses_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_businesses_mimeType_item);
	
	public static final String DEFAULT_SORT_ALPHA = ItemColumns.NAME + " COLLATE LOCALIZED";
	/**
	 * Rows with a null start_date go last through the CASE term, and the rest sort by start, then
	 * end, then name. Name is qualified as items.name because the list table also has a column
	 * called name, which would be ambiguous in a join.
	 */
	public static final String AGENDA_CHRONOLOGICAL_SORT_ORDER = "case when "+ ItemColumns.START_DATE + " is  null then 1 else 0 end , "+ItemColumns.START_DATE +
			" , "+ItemColumns.END_DATE +" , items." + ItemColumns.NAME + " COLLATE LOCALIZED";
	public static final String LIST_CHRONOLOGICAL_SORT_ORDER = ItemColumns.END_DATE +" ASC";
	public static final String DISPLAY_ORDER_SORT = ItemColumns.DISPLAY_ORDER + " ASC, "+ItemColumns.NAME +" COLLATE LOCALIZED";
	public static final String LAST_NAME_SORT_ALPHA = ItemColumns.LAST_NAME + " COLLATE LOCALIZED, "+ItemColumns.NAME +" COLLATE LOCALIZED";
	/**
	 * LOWER makes the last-name order ignore case. Speakers with equal last names are then ordered
	 * by localized name.
	 */
	public static final String SPEAKER_SORT_ORDER = "LOWER("+ItemColumns.LAST_NAME + ") ASC"+","+ItemColumns.NAME +" COLLATE LOCALIZED";
	/**
	 * Query parameter keys that buildAgendaUri uses for its start and end times.
	 */
	public static final String START_TIME  = "StartTime";
	public static final String END_TIME  = "EndTime";

	
	public static Uri buildSearchUri(String topicId, String searchTerm)
	{
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(topicId).appendPath("search").appendPath(searchTerm).build();
	}
	
	public static Uri buildItemUri(String itemId)
	{
		return CONTENT_URI.buildUpon().appendPath(itemId).build();
	}
	
	public static Uri buildItemCompleteUri(String itemId)
	{
		return CONTENT_URI.buildUpon().appendPath("complete").appendPath(itemId).build();
	}
	
	/**
	 * get(0) runs on the path, so the URI needs at least one path segment; a URI with an empty
	 * path throws here.
	 */
	public static boolean isItemUri(Uri uri)
	{
			List<String> segments = uri.getPathSegments();
			return PATH_ITEM.equals(segments.get(0));
	}
	
	/**
	 * Matches what buildSearchUri writes: for item/list/5/search/foo, segment 0 is "item" and
	 * segment 3 is "search". The size test comes after get(0), so an empty path still throws.
	 */
	public static boolean isBusinessSearch(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return PATH_ITEM.equals(segments.get(0)) && segments.size() >= 4 && "search".equals(segments.get(3));
	}
	
	public static Uri buildGetByTopicUri(String subjectId)
	{
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(subjectId).build();
	}

	/**
	 * A null date becomes 0 in the query string; otherwise the value is milliseconds since the
	 * epoch. A Date at 1000 ms gives StartTime=1000.
	 */
	public static Uri buildAgendaUri(String listId, Date startTime, Date endTime)
	{
		long startTimeMSSinceEpoch = 0;
		if(startTime != null)
		{
			startTimeMSSinceEpoch = startTime.getTime();
		}
		long endTimeMSSinceEpoch = 0;
		if(endTime != null)
		{
			endTimeMSSinceEpoch = endTime.getTime();
		}

		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath(listId).appendQueryParameter(START_TIME, startTimeMSSinceEpoch+"").appendQueryParameter(END_TIME, endTimeMSSinceEpoch+"").build();
		
	}
	
	/**
	 * createIdsCSV joins the ids with commas, so ["7","9"] becomes the single path segment "7,9".
	 * An empty list becomes "0".
	 */
	public static Uri buildItemListUri(List<String> listOfItemIds)
	{
		String csvIds = "";
		csvIds = createIdsCSV(listOfItemIds, csvIds);
		return CONTENT_URI.buildUpon().appendPath("ids").appendPath(csvIds).build();
	}
	
	public static Uri buildAgendaItemListUri(List<String> listOfItemIds)
	{
		String csvIds = "";
		csvIds = createIdsCSV(listOfItemIds, csvIds);
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("ids").appendPath(csvIds).build();
	}
	
	public static Uri buildDaysInAgendaUri(String listId) {
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("days").appendPath(listId).build();
	}
	
	public static Uri buildAgendaFilterStatusUri(String listId) {
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("filter").appendPath(listId).build();
	}
	
	public static Uri buildAllUserAgendaUri() {
		return CONTENT_URI.buildUpon().appendPath("favorites").appendPath("item_timing").build();
	}
	
	public static Uri buildGetItemListTypeUri(String itemId) {
		return CONTENT_URI.buildUpon().appendPath("listtype").appendPath(itemId).build();
	}
	
	public static Uri buildGetItemByFilterUri(String filterId) {
		return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).build();
	}
	public static Uri buildGetItemByFilterSearchUri(String filterId, String searchText) {
		return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).appendPath("search").appendPath(searchText).build();
	}

	/**
	 * Treats the number as a ListSortOrder ordinal. A number outside the enum range makes values()
	 * indexing throw; the exception is logged and the method falls back to alphabetical. Constants
	 * with no branch here also return DEFAULT_SORT_ALPHA.
	 */
	public static String getSortOrder(int sortOrder)
	{
		try
		{
			
			ListSortOrder sort = ListSortOrder.values()[sortOrder];
			if(sort == ListSortOrder.ALPHABETICAL)
				return DEFAULT_SORT_ALPHA;
			if(sort == ListSortOrder.CHRONOLOGICAL)
				return LIST_CHRONOLOGICAL_SORT_ORDER;
			if(sort == ListSortOrder.DISPLAYORDER)
				return DISPLAY_ORDER_SORT;
		}
		catch(Exception ex)
		{
			DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
		}
		
		return DEFAULT_SORT_ALPHA;
	}
	
		
	public interface ItemColumns
	{
		String ID = "id";
		String DESCRIPTION = "description";
		String IMAGE_URL = "image_url";
		String NAME = "name";
		String LIST_ID = "list_id";
		String AVERAGE_RATING = "average_rating";
		String CURRENT_USER_RATING = "current_user_rating";
		String USER_FAV = "user_fav";
		String DISTANCE = "distance";
		String CITY = "city";
		String STATE = "state";
		String LONGITUDE = "longitude";
		String LATITUDE = "latitude";
		String LOCATION = "location";
		String DISPLAY_ORDER = "display_order";
		String COMPLETE = "complete";
		String CAN_MESSAGE = "can_message";
		String CAN_REQUEST_INFORMATION = "can_request_information";
		String HAS_REQUESTED_INFORMATION = "has_requested_information";
		String START_DATE = "start_date";
		String END_DATE = "end_date";
		String LIST_NAME = "list_name";
		String SESSION_TRACK_IDS = "session_track_ids";
		String BOOTH_IDENTIFIER = "booth_identifier";
		String FIRST_NAME = "item_first_name";
		String LAST_NAME = "item_last_name";
		String TITLE = "item_title";
		String FACEBOOK = "item_facebook";
		String TWITTER = "item_twitter";
		String LINKEDIN = "item_linkedIn";
		String PHONE_NUMBER = "item_phone_number";
		String WEBSITE = "item_website";
		String EMAIL = "item_email";
		String CONNECTED_USER_ID = "item_connected_user_id";
		String COMPANY = "item_company";
		String FILTER_IDS = "filter_ids";
		String SURVEY_IDS = "survey_ids";
		String SUMMARY = "summary";
		
	}

	public static void createTable(SQLiteDatabase db)
	{
		// The unique key pairs id with complete, which defaults to 1, so one item id can have two
		// rows, one for each complete value. An insert matching both replaces that row and resets
		// any omitted columns to their defaults.
		db.execSQL("CREATE TABLE items ("
				+ "_id"								+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ItemColumns.ID					+ " TEXT NOT NULL,"
				+ ItemColumns.DESCRIPTION			+ " TEXT, "
				+ ItemColumns.IMAGE_URL				+ " TEXT, " 
				+ ItemColumns.NAME					+ " TEXT, " 
				+ ItemColumns.LIST_ID				+ " INTEGER REFERENCES list(" + ListTable.ListColumns.LIST_ID + ")," 
				+ ItemColumns.USER_FAV				+ " INTEGER DEFAULT 0,"  
				+ ItemColumns.AVERAGE_RATING		+ " REAL DEFAULT 0,"
				+ ItemColumns.CITY        			+ " TEXT," 
				+ ItemColumns.STATE         		+ " TEXT, "
				+ ItemColumns.LONGITUDE  			+ " TEXT, "
				+ ItemColumns.LATITUDE 				+ " TEXT, "  
				+ ItemColumns.DISTANCE      		+ " TEXT, " 
				+ ItemColumns.LOCATION 				+ " TEXT, "   
				+ ItemColumns.CURRENT_USER_RATING 	+ " INTEGER ,"
				+ ItemColumns.DISPLAY_ORDER			+ " INTEGER ,"
				+ ItemColumns.COMPLETE 				+ " INTEGER DEFAULT 1,"
				+ ItemColumns.CAN_MESSAGE 			+ " INTEGER DEFAULT 0,"
				+ ItemColumns.CAN_REQUEST_INFORMATION 			+ " INTEGER DEFAULT 0,"
				+ ItemColumns.HAS_REQUESTED_INFORMATION 			+ " INTEGER DEFAULT 0,"
				+ ItemColumns.START_DATE 			+ " INTEGER DEFAULT 0,"
				+ ItemColumns.END_DATE 				+ " INTEGER DEFAULT 0,"
				+ ItemColumns.LIST_NAME			    + " TEXT,"
				+ ItemColumns.SESSION_TRACK_IDS 	+ " TEXT,"
				+ ItemColumns.BOOTH_IDENTIFIER	 	+ " TEXT ,"
				+ ItemColumns.FIRST_NAME		 	+ " TEXT,"
				+ ItemColumns.LAST_NAME		 		+ " TEXT ,"
				+ ItemColumns.FACEBOOK		 		+ " TEXT,"
				+ ItemColumns.TWITTER		 		+ " TEXT ,"
				+ ItemColumns.LINKEDIN		 		+ " TEXT,"
				+ ItemColumns.PHONE_NUMBER		 	+ " TEXT,"
				+ ItemColumns.EMAIL		 			+ " TEXT,"
				+ ItemColumns.WEBSITE		 		+ " TEXT,"
				+ ItemColumns.TITLE		 			+ " TEXT,"
				+ ItemColumns.SUMMARY				+ " TEXT, " 
				+ ItemColumns.CONNECTED_USER_ID		+ " TEXT ,"
				+ ItemColumns.COMPANY				+ " TEXT,"
				+ ItemColumns.FILTER_IDS			+ " TEXT,"
				+ ItemColumns.SURVEY_IDS			+ " TEXT,"
				+ "UNIQUE (" + ItemColumns.ID + ", " + ItemColumns.COMPLETE + ") ON CONFLICT REPLACE" + ")");
		createIndex(db);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS items");
	}

	/**
	 * Appends to the csvIds passed in; callers pass "". The list must be non-null because isEmpty
	 * is called on it.
	 */
	private static String createIdsCSV(List<String> businessIds, String csvIds)
	{
		// an empty list still needs a path segment
		if(businessIds.isEmpty())
			csvIds = "0";
		else
		{
			for(String id : businessIds)
			{
				csvIds += id;
				// A comma follows every id except the one whose index is the last position.
				if(businessIds.indexOf(id) < businessIds.size() - 1)
					csvIds+=",";
			}
		}
		return csvIds;
	}
	
	private static void createIndex(SQLiteDatabase db) {

		db.execSQL("CREATE INDEX  items_"  + ItemColumns.ID + " ON items( "+ItemColumns.ID+" )"); 
		// Despite its name, this index covers list_id then start_date, which helps filtering by
		// list and ordering by start date within it.
		db.execSQL("CREATE INDEX  items_end_date"  + " ON items( "+ItemColumns.LIST_ID +"," + ItemColumns.START_DATE + " )"); 
		
	}
	
}
