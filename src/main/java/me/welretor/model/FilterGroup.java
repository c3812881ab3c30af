package me.welretor.model;

import android.database.Cursor;

/**
 * A group of filters of a list (e.g. the session tracks of an agenda, the categories of the exhibitors).
 * Its name and type are kept with each of its filters in the filter table.
 */
public class FilterGroup extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String listId;
    private String type;

    public FilterGroup() {
    }

    /**
     * Reads a filter group from a cursor built from UtilCursor.IFilterGroupQuery.PROJECTION
     */
    public FilterGroup(Cursor cursor) {
        // Reads by position, not by name: 0 id, 1 name, 2 type, 3 listId, with type before listId.
        // Any change to the projection's column order must be made here too.
        super();
        this.id = cursor.getString(0);
        this.name = cursor.getString(1);
        this.type = cursor.getString(2);
        this.listId = cursor.getString(3);
    }

    public String getName() {
        return name;
    }

    public String getListId() {
        return listId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FilterGroup{id='" + id + "', name='" + name + "', listId='" + listId + "', type='" + type + "'}";
    }
}
