/*
 * Models one filter inside a filter group and writes it to the filter table. Instances come from a
 * Cursor row or from setters. getContentProviderOperation looks up the filter's group in a map the
 * caller passes and hands it to getContentValuesForFilters, which adds the group's name, list id
 * and type to the row. A disabled filter becomes a delete instead.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import me.welretor.db.tables.FilterTable;

public class Filter extends BaseModel {

  private static final long serialVersionUID = -5950414976356967472L;
  private String name;
  private String filterGroupId;
  private String filterGroupName;
  private String listId;
  private String color;
  private boolean isApplied;
  
  public Filter() {
    
  }

  /**
   * Columns are read by position: the color comes from column 7 and the applied flag from column
   * 6. Any value above zero counts as applied, so 2 also means applied.
   */
  public Filter(Cursor c) {
    super();
    setId(c.getString(1));
    setFilterGroupId(c.getString(2));
    setName(c.getString(3));
    setFilterGroupName(c.getString(4));
    setListId(c.getString(5));
    setColor(c.getString(7));
    setApplied(c.getInt(6) > 0);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFilterGroupId() {
    return filterGroupId;
  }

  public void setFilterGroupId(String filterGroupId) {
    this.filterGroupId = filterGroupId;
  }
  
  public String getFilterGroupName() {
    return filterGroupName;
  }

  public void setFilterGroupName(String filterGroupName) {
    this.filterGroupName = filterGroupName;
  }

  public String getListId() {
    return listId;
  }

  public void setListId(String listId) {
    this.listId = listId;
  }
  
  public String getColor() {
    return color;
  }
  
  public void setColor(String color) {
    this.color = color;
  }
  
  public boolean isApplied() {
    return isApplied;
  }

  public void setApplied(boolean isApplied) {
    this.isApplied = isApplied;
  }

  /**
   * A null group leaves out the three group columns, so the row gets only the filter's own fields.
   * When a group is given, the group name and list id come from that group, not from this object's
   * filterGroupName or listId fields.
   */
  public ContentValues getContentValuesForFilters(FilterGroup group) {
    ContentValues cv = new ContentValues();
    cv.put("filter_id", getId());
    cv.put("filter_name", getName());
    cv.put("filter_group_id", getFilterGroupId());
    cv.put("color", getColor());
    cv.put("filer_is_applied", isApplied());
    if (group != null){
      cv.put("filter_group_name", group.getName());
      cv.put("list_id", group.getListId());
      cv.put("filter_group_type", group.getType());
    }
    return cv;
  }
  
  @Override
  public String toString() {
    return "Filter [name=" + name + ", filterGroupId=" + filterGroupId + ", filterGroupName=" + filterGroupName
        + ", listId=" + listId + ", id=" + getId() + ", _class=" + _class + ", updated=" + updated
        + "]";
  }

  @SuppressWarnings("unchecked")
  @Override
  public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additional) {
    // additional[0] must be a Map from group id to FilterGroup. It is cast before the disabled
    // check, so even a delete needs it, and a call with no arguments throws
    // ArrayIndexOutOfBoundsException. A group id missing from the map yields null, which drops the
    // group columns.
    Map<String, FilterGroup> groupMap = (Map<String, FilterGroup>)additional[0];
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    if (isDisabled()) {
      batch.add(ContentProviderOperation.newDelete(FilterTable.buildFilterById(getId())).build());
    } else {
      // The insert targets the per-id filter URI rather than a table-wide URI.
      batch.add(ContentProviderOperation.newInsert(FilterTable.buildFilterById(getId())).withValues(getContentValuesForFilters(groupMap.get(filterGroupId))).build());
    }
    return batch;
  }

}
