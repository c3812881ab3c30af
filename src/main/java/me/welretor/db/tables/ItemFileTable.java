/*
 * Defines the local table of files attached to items. It supplies content URIs for an item's files
 * and for one file, a display-order sort, and the DDL. createTable also builds an index, so the
 * two must be run together.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.R;

public class ItemFileTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("item_file").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemfile_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemfile_showup_mimeType_item);
	
	public static final String DEFAULT_SORT_ALPHA = ItemFileColumns.DISPLAY_ORDER + " ASC ";
	
	public static Uri buildByItemId(String itemId) 
	{
		// The path reuses ItemTable.PATH_ITEM, giving item_file/item/{itemId}.
		return CONTENT_URI.buildUpon().appendPath(ItemTable.PATH_ITEM).appendPath(itemId).build();
	}
	
	public static Uri buildByItemFileId(String fileId) {
		return CONTENT_URI.buildUpon().appendPath(fileId).build();
	}
	
	

	public interface ItemFileColumns
	{
		String ITEM_FILE_ID = "item_file_id";
		String NAME = "item_file_name";
		String URL = "item_file_url";
		String DISPLAY_ORDER = "item_file_display_order";
		String ITEM_ID = "item_file_item_id";
	}
	

	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE item_file ("
				+ "_id"						+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ItemFileColumns.ITEM_FILE_ID		+ " INTEGER NOT NULL,"
				+ ItemFileColumns.NAME			+ " TEXT,"
				+ ItemFileColumns.URL			+ " TEXT,"
				+ ItemFileColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0,"
				+ ItemFileColumns.ITEM_ID		+ " TEXT REFERENCES items(" + ItemTable.ItemColumns.ID + "),"
				+ "UNIQUE (" + ItemFileColumns.ITEM_FILE_ID + ") ON CONFLICT REPLACE" + ")");
		// Runs only after the CREATE TABLE, because the index needs the table to exist. Dropping
		// the table also drops this index, so a drop followed by a create does not clash.
		createIndex(db);
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS item_file");
	}
	
	private static void createIndex(SQLiteDatabase db) {

		// Plain CREATE INDEX fails if the index already exists, so this runs only inside
		// createTable.
		db.execSQL("CREATE INDEX  item_file_" + ItemFileColumns.ITEM_FILE_ID + " ON item_file( "+ItemFileColumns.ITEM_FILE_ID +" )"); 
		
	}
	
}
