/*
 * Represents a file attached to an item and stores it through a one-operation content-provider
 * batch. The batch holds a delete by id when the base model is disabled, and otherwise an insert
 * of makeContentValues into the item file table. Instances come from the no-argument constructor
 * plus setters, or from a cursor row.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import me.welretor.db.tables.ItemFileTable;

public class ItemFile extends BaseModel implements Serializable {

  private static final long serialVersionUID = -5134729260538091524L;

  private String itemId;
  private String name;
  private String url;
  private int displayOrder;

  public ItemFile() {
    super();
  }

  /**
   * Reads columns 1 to 5 by position: id, name, url, display order, then item id. Column 0 is
   * skipped.
   */
  public ItemFile(Cursor c) {
    super();
    setId(c.getString(1));
    setName(c.getString(2));
    setUrl(c.getString(3));
    setDisplayOrder(c.getInt(4));
    setItemId(c.getString(5));
  }

  public int getDisplayOrder() {
    return displayOrder;
  }

  public void setDisplayOrder(int displayOrder) {
    this.displayOrder = displayOrder;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Keys must match the item file table's column names; the id is written along with the other
   * fields.
   */
  public ContentValues makeContentValues() {

    ContentValues cv = new ContentValues();
    cv.put("item_file_id", getId());
    cv.put("item_file_name", getName());
    cv.put("item_file_url", getUrl());
    cv.put("item_file_item_id", getItemId());
    cv.put("item_file_display_order", getDisplayOrder());
    return cv;
  }

  @Override
  public String toString() {
    // The id is not printed, so two files with the same fields look identical in logs.
    return "ItemFiles [itemId=" + itemId + ", name=" + name + ", url=" + url + ", displayOrder=" + displayOrder + "]";
  }

  @Override
  public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additional) {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    if (isDisabled()) {
      batch.add(ContentProviderOperation.newDelete(ItemFileTable.buildByItemFileId(getId())).build());
    } else {
      batch.add(ContentProviderOperation.newInsert(ItemFileTable.CONTENT_URI).withValues(makeContentValues()).build());
    }
    return batch;
  }

}
