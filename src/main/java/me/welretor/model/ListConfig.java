/*
 * Describes a list's name, description, type, sort order, group and hidden flag. It saves the list
 * as a single insert, or as a delete by list id when the base model is disabled. Type and sort are
 * stored in the database as enum ordinals and turned back into enums when read from a cursor.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.ListTable;

public class ListConfig extends BaseModel {

  private static final long serialVersionUID = 1L;
  private String name;
  private String description;
  private ListType type;
  private ListSortOrder sort;
  private String listGroupId;
  private boolean isHidden;
  
  public ListConfig() {
    
  }
  
  public ListConfig(Cursor c) {
    super();
    setId(c.getString(1));
    setName(c.getString(2));
    setDescription(c.getString(3));
    // The stored ordinal indexes values(), so a stored 1 reads back as the second constant.
    // Reordering the ListType or ListSortOrder constants changes what saved rows mean, and an
    // out-of-range ordinal throws ArrayIndexOutOfBoundsException.
    setType(ListType.values()[c.getInt(4)]);
    setSort(ListSortOrder.values()[c.getInt(5)]);
    // The list is hidden only when column 7 is exactly 1. Column 6 and the group id are not read,
    // so listGroupId stays null.
    isHidden = c.getInt(7) == 1;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ListType getType() {
    return type;
  }

  public void setType(ListType type) {
    this.type = type;
  }

  public ListSortOrder getSort() {
    return sort;
  }

  public void setSort(ListSortOrder sort) {
    this.sort = sort;
  }

  public String getListGroupId() {
    return listGroupId;
  }

  public void setListGroupId(String listGroupId) {
    this.listGroupId = listGroupId;
  }

  public ContentValues getContentValues() {

    ContentValues cv = new ContentValues();
    cv.put("list_id", getId());
    cv.put("name", getName());
    cv.put("description", getDescription());
    // Type and sort must both be set, since calling ordinal() on null throws NullPointerException.
    cv.put("type", getType().ordinal());
    cv.put("sort", getSort().ordinal());
    cv.put("group_id", getListGroupId());
    cv.put("is_hidden", isHidden);
    return cv;
  }

  @Override
  public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additional) {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    if (isDisabled()) {
      batch.add(ContentProviderOperation.newDelete(ListTable.buildListByListId(getId())).build());
    } else {
      batch.add(ContentProviderOperation.newInsert(ListTable.CONTENT_URI).withValues(getContentValues()).build());
    }
    return batch;
  }
}
