/*
 * Defines the local filter table, whose rows tie a named filter, its group and an applied flag to
 * a list. It builds content URIs for one filter, a list's filters, per-group filter item counts
 * with or without a search term, and the filters of one item. It also supplies two ORDER BY
 * clauses and the table DDL.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;

public class FilterTable extends BaseDatabaseTable {

	/**
	 * Filter group type value that DEFAULT_SORT_FILTERS compares against inside a quoted SQL
	 * literal.
	 */
	private static final String SESSION_TRACKS_API = "SessionTrack" ;
	
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("filter").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_filter_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_filter_mimeType_item);
	
	public static final String SORT_FILTER_NAME = FilterColumns.FILTER_NAME+"  COLLATE LOCALIZED ASC ";
	// session tracks are listed before all other filter groups
	public static final String DEFAULT_SORT_FILTERS = "CASE WHEN "+FilterColumns.FILTER_GROUP_TYPE+" = '"+SESSION_TRACKS_API+"' THEN 0 ELSE 1 END"
			+ ", "+FilterColumns.FILTER_GROUP_NAME + " COLLATE NOCASE ASC"+","+FilterColumns.FILTER_NAME + " COLLATE NOCASE ASC ";

	public static final Uri buildFilterById(String filterId)
	{
		return CONTENT_URI.buildUpon().appendPath(filterId).build();
	}
	
	public static Uri buildFilterByListID(String listId) 
	{
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).build();
	}
	
	public static Uri buildFilterItemCountByFilterGroupId(String filterGroupId)
	{
		return CONTENT_URI.buildUpon().appendPath("filter_item_count").appendPath(filterGroupId).build();
	}
	
	/**
	 * The search text becomes its own path segment after "search", giving
	 * filter/filter_item_count/{groupId}/search/{text}.
	 */
	public static Uri buildFilterItemCountByFilterGroupIdSearch(String filterGroupId, String searchText) 
	{
		return CONTENT_URI.buildUpon().appendPath("filter_item_count").appendPath(filterGroupId).appendPath("search").appendPath(searchText).build();
	}

	public static Uri buildGetFilterByItemId(String itemId)
	{
		return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
	}

	public interface FilterColumns
	{
		public static final String FILTER_ID = "filter_id";
		public static final String COLOR = "color";
		public static final String LIST_ID = "list_id";
		public static final String FILTER_NAME = "filter_name";
		/**
		 * The column name is spelled "filer_is_applied", and queries must use that exact spelling.
		 */
		public static final String IS_APPLIED = "filer_is_applied"; 
		public static final String FILTER_GROUP_NAME = "filter_group_name";
		public static final String FILTER_GROUP_ID = "filter_group_id";
		public static final String FILTER_GROUP_TYPE = "filter_group_type";

	}
	
	public static void createTable(SQLiteDatabase db) 
	{
		// The unique key is the pair of filter_id and list_id, so the same filter can have one row
		// per list. Reinserting an existing pair replaces that row.
		db.execSQL("CREATE TABLE filter ("
				+ "_id"                                 + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FilterColumns.FILTER_ID  				+ " TEXT, "
				+ FilterColumns.LIST_ID 				+ " TEXT REFERENCES list(" + ListTable.ListColumns.LIST_ID + "), "
				+ FilterColumns.FILTER_NAME  			+ " TEXT, "
				+ FilterColumns.IS_APPLIED  			+ " INTEGER DEFAULT 0 ,"
				+ FilterColumns.FILTER_GROUP_NAME  		+ " TEXT, "
				+ FilterColumns.FILTER_GROUP_ID			+ " TEXT, "
				+ FilterColumns.FILTER_GROUP_TYPE  		+ " TEXT, "
				+ FilterColumns.COLOR     				+ " TEXT, "
				+"UNIQUE ("+FilterColumns.FILTER_ID+" , "+FilterColumns.LIST_ID+") ON CONFLICT REPLACE"
				+ ")");
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS filter");
	}

	
}
