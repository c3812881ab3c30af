package me.welretor.model.activityfeed;

import android.database.Cursor;

import java.io.Serializable;

/**
 * What an activity was done to: an item (session, exhibitor ...) or a user. The fact is a number shown
 * with it (the followers of a followed user, the stars of a rating ...).
 */
public class ActivityTarget implements Serializable {

    /**
     * No field has an initial value; any the server left out is null.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String dataType;
    /**
     * The fact is kept as text even though it holds a number; parse it where arithmetic is needed.
     */
    private String fact;
    private String factType;
    private String itemType;

    public ActivityTarget() {
    }

    /**
     * Reads the target_* columns of an activity row
     */
    public ActivityTarget(Cursor cursor) {
        // Columns are looked up by name, so a query without a given target_* column leaves that
        // field null instead of failing.
        this.id = getString(cursor, "target_id");
        this.name = getString(cursor, "target_name");
        this.description = getString(cursor, "target_description");
        this.imageUrl = getString(cursor, "target_image_url");
        this.dataType = getString(cursor, "target_data_type");
        this.fact = getString(cursor, "target_fact");
        this.factType = getString(cursor, "target_fact_type");
        this.itemType = getString(cursor, "target_item_type");
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the cursor does not have.
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return "Item" or "User"
     */
    public String getDataType() {
        return dataType;
    }

    public String getFact() {
        return fact;
    }

    public String getFactType() {
        return factType;
    }

    public String getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        // The text leaves out the description, image, fact and item type.
        return "ActivityTarget{id=" + id + ", name=" + name + ", dataType=" + dataType + "}";
    }
}
