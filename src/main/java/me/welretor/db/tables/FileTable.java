/*
 * Defines the local SQLite table that holds files attached to lists. It builds content URIs for
 * the whole table, for one file and for one list's files, reads the MIME type strings from
 * resources, and turns a stored sort number into an ORDER BY clause. The URI builders, the sort
 * clauses and the table DDL all use the FileColumns names.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;
import me.welretor.model.ListSortOrder;
import me.welretor.util.DDLog;

public class FileTable extends BaseDatabaseTable{

public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("file").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_file_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_file_mimeType_item);

	public static final String DEFAULT_SORT = FileColumns.NAME + " COLLATE LOCALIZED";
	/**
	 * Rows with equal display order, including the default of 0, are sorted by localized name.
	 */
	public static final String DISPLAY_ORDER_SORT = FileColumns.DISPLAY_ORDER + " ASC, "+FileColumns.NAME + " COLLATE LOCALIZED";

	public static Uri buildByListId(String listId)
	{
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).build();
	}
	
	public static Uri buildByFileId(String fileId)
	{
		return CONTENT_URI.buildUpon().appendPath(fileId).build();
	}

	/**
	 * Treats the number as a ListSortOrder ordinal, so 0 picks values()[0]. A negative or
	 * too-large number makes the array index throw; the exception is logged and DEFAULT_SORT is
	 * returned. Any constant other than ALPHABETICAL or DISPLAYORDER, such as CHRONOLOGICAL, also
	 * ends in DEFAULT_SORT.
	 */
	public static String getSortOrder(int sortOrder)
	{
		try
		{
			ListSortOrder sort = ListSortOrder.values()[sortOrder];
			if(sort == ListSortOrder.ALPHABETICAL)
				return DEFAULT_SORT;
			if(sort == ListSortOrder.DISPLAYORDER)
				return DISPLAY_ORDER_SORT;
		}
		catch(Exception ex)
		{
			DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
		}

		return DEFAULT_SORT;
	}

	public interface FileColumns
	{
		String FILE_ID = "file_id";
		String NAME = "file_name";
		String URL = "file_url";
		String DISPLAY_ORDER = "file_display_order";
		String LIST_ID = "file_list_id";
	}
	
	public static void createTable(SQLiteDatabase db) 
	{
		// ON CONFLICT REPLACE deletes the old row when an insert reuses a file_id, so columns the
		// insert leaves out go back to their defaults.
		db.execSQL("CREATE TABLE file ("
				+ "_id"						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ FileColumns.FILE_ID		+ " INTEGER NOT NULL,"
				+ FileColumns.NAME			+ " TEXT,"
				+ FileColumns.URL			+ " TEXT,"
				+ FileColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0,"
				+ FileColumns.LIST_ID		+ " TEXT REFERENCES list(" + ListTable.ListColumns.LIST_ID + "),"
				+ "UNIQUE (" + FileColumns.FILE_ID + ") ON CONFLICT REPLACE" + ")");
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS file");
	}
	
}
