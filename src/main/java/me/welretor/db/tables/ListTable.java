/*
 * Defines the list table, whose rows each carry a unique list_id with name, description, sort,
 * type, group, image and hidden settings. It builds content URIs for one list, a subject's lists,
 * a subject-scoped search and a list's type. isListSearch recognizes the search layout again from
 * a URI's path segments. createTable also creates the list_id index.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import me.welretor.R;

public class ListTable extends BaseDatabaseTable {


	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("list").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_list_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_list_mimeType_item);

	
	public static final String DEFAULT_SORT_ALPHA = ListColumns.NAME + " COLLATE LOCALIZED";

	/**
	 * Produces list/subject/{subjectId}/search/{term}, which is the layout isListSearch checks.
	 */
	public static Uri buildListSearchUri(String subjectId, String searchTerm)
	{
		return CONTENT_URI.buildUpon().appendPath("subject").appendPath(subjectId).appendPath("search").appendPath(searchTerm).build();
	}
	
	public static boolean isListSearch(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		// For list/subject/3/search/foo, segment 0 is "list" and segment 3 is "search", so the
		// result is true. get(0) runs before the size check, so a URI with no path segments
		// throws.
		return "list".equals(segments.get(0)) && segments.size() >= 4 && "search".equals(segments.get(3));
	}
	
	/**
	 * Produces the same URI as buildListByListId for the same id.
	 */
	public static Uri buildItemUri(String listId)
	{
		return CONTENT_URI.buildUpon().appendPath(listId).build();
	}

	public static Uri buildGetBySubjectId(String subjectId) {
		return CONTENT_URI.buildUpon().appendPath("subject").appendPath(subjectId).build();
	}

	public static Uri buildListByListId(String listId) {
		return CONTENT_URI.buildUpon().appendPath(listId).build();
	}

	public static Uri buildGetListTypeByListIdUri(String listId) {
		return CONTENT_URI.buildUpon().appendPath("listtype").appendPath(listId).build();
	}

	public interface ListColumns
	{
		String LIST_ID = "list_id";
		String SUBJECT_ID = "subject_id";
		String NAME = "name";
		String DESCRIPTION = "description";
		String SORT = "sort";
		String TYPE = "type";
		String GROUP_ID = "group_id";
		String IMAGE_URL = "image_url";
		/**
		 * Defaults to 1 in the table, so a list inserted without this column is hidden.
		 */
		String IS_HIDDEN = "is_hidden";
		String TITLE_TAGS = "title_tags";
		
	}
	
	public static void createTable(SQLiteDatabase db) 
	{
		// A reinsert with an existing list_id replaces that row. Other tables reference
		// list(list_id), and the replaced row keeps the same list_id value.
		db.execSQL("CREATE TABLE list ("
				+ "_id"   + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ListColumns.LIST_ID + " INTEGER NOT NULL,"
				+ ListColumns.NAME + " TEXT,"
				+ ListColumns.DESCRIPTION + " TEXT,"
				+ ListColumns.SORT + " INTEGER DEFAULT 0,"
				+ ListColumns.TYPE + " INTEGER DEFAULT 0,"
				+ ListColumns.GROUP_ID + " INTEGER,"
				+ ListColumns.IMAGE_URL + " TEXT,"
				+ ListColumns.IS_HIDDEN + " INTEGER DEFAULT 1,"
				+ "UNIQUE (" + ListColumns.LIST_ID + ") ON CONFLICT REPLACE" + ")");
		createIndex(db);
		
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS list");
	}
	
	private static void createIndex(SQLiteDatabase db) {

		// This is plain CREATE INDEX, so it must run only once after the table is created.
		db.execSQL("CREATE INDEX  list_" + ListColumns.LIST_ID + " ON list( "+ListColumns.LIST_ID+" )"); 
		
	}

}
