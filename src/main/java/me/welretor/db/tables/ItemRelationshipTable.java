/*
 * Defines the table of typed links between two items, where each row holds a source item id, a
 * target item id, a type and a unique relationship id. Unlike the other tables, it builds its own
 * content URI base from the provider_authority string resource. The URI builders address one
 * relationship, all relationships from a source item, or those pointing at a target filtered by
 * type.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class ItemRelationshipTable extends BaseDatabaseTable 
{
	private static final String PATH_SOURCE_ITEM_RELATIONSHIP = "source";
	private static final String PATH_TARGET_ITEM_RELATIONSHIP = "target";
	private static final String PATH_ITEM_RELATIONSHIP = "item_relationship";
	public static final String RELATIONSHIP_TYPE = "TYPE";
	
	/**
	 * These static fields run when the class first loads, so WelreTorApplication.getInstance()
	 * must already return the application by then.
	 */
	static Resources resources = WelreTorApplication.getInstance().getResources();
	public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_RELATIONSHIP).build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_item);
	
	public static Uri createByItemRelationshipID(String id)
	{
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}
	
	public static Uri createByItemRelationshipSource(String itemId)
	{
		return CONTENT_URI.buildUpon().appendPath(PATH_SOURCE_ITEM_RELATIONSHIP).appendPath(itemId).build();
	}
	
	public static Uri createByItemRelationshipTarget(String itemId, String relationshipType)
	{
		return CONTENT_URI.buildUpon().appendPath(PATH_TARGET_ITEM_RELATIONSHIP).appendPath(itemId).appendQueryParameter(RELATIONSHIP_TYPE, relationshipType).build();
		
	}
	

	public interface ItemRelationshipColumns
	{
		String ITEM_RELATIONSHIP_ID = "item_relationship_id";
		String ITEM_RELATIONSHIP_TYPE = "item_relationship_type";
		String TARGET_ITEM_ID = "target_item_id";
		String SOURCE_ITEM_ID = "source_item_id";
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		// Both item id columns are NOT NULL and point at items.id. A repeated item_relationship_id
		// replaces the earlier row.
		db.execSQL("CREATE TABLE item_relationship ("
				+ "_id"								+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ItemRelationshipColumns.ITEM_RELATIONSHIP_TYPE	+ " TEXT, " 
				+ ItemRelationshipColumns.TARGET_ITEM_ID			+ " TEXT NOT NULL REFERENCES items(" + ItemTable.ItemColumns.ID + ") , " 
				+ ItemRelationshipColumns.SOURCE_ITEM_ID		+ " TEXT NOT NULL REFERENCES items(" + ItemTable.ItemColumns.ID + ") , " 
				+ ItemRelationshipColumns.ITEM_RELATIONSHIP_ID	+ " TEXT NOT NULL , "
				+ "UNIQUE (" + ItemRelationshipColumns.ITEM_RELATIONSHIP_ID + ") ON CONFLICT REPLACE" + ")");
		createIndex(db);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS item_relationship");
	}
	
	private static void createIndex(SQLiteDatabase db) {

		// The index leads with source_item_id, so lookups by source, or by source and target, can
		// use it. A lookup by target alone cannot use it.
		db.execSQL("CREATE INDEX  item_relationship_" + ItemRelationshipColumns.SOURCE_ITEM_ID + " ON item_relationship( "+ItemRelationshipColumns.SOURCE_ITEM_ID +" , "+ItemRelationshipColumns.TARGET_ITEM_ID+" )"); 
		
	}
	
}
