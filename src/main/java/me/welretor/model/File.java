/*
 * Holds one file row that belongs to a list and turns it into a one-item content-provider batch. A
 * File is built from a Cursor row or filled through setters. getContentProviderOperation then
 * deletes the row by id when the base model reports it disabled, or inserts the values from
 * makeContentValues. The id, _class and updated state come from BaseModel.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.FileTable;

public class File extends BaseModel {

  private static final long serialVersionUID = 3859690733186869833L;
  
  private String listId;
  private String name;
  private String url;
  private int displayOrder;

  /**
   * Reads columns 1 to 5 by position, so the cursor projection must list id, name, url, display
   * order and list id in that order; column 0 is never read.
   */
  public File(Cursor c) {
    super();
    setId(c.getString(1));
    setName(c.getString(2));
    setUrl(c.getString(3));
    setDisplayOrder(c.getInt(4));
    setListId(c.getString(5));
  }

  public String getListId() {
    return listId;
  }
  
  public void setListId(String listId) {
    this.listId = listId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getDisplayOrder() {
    return displayOrder;
  }

  public void setDisplayOrder(int displayOrder) {
    this.displayOrder = displayOrder;
  }

  /**
   * Keys must match the file table's column names, and every field is written, including the id.
   */
  public ContentValues makeContentValues() {

    ContentValues cv = new ContentValues();
    cv.put("file_id", getId());
    cv.put("file_name", getName());
    cv.put("file_url", getUrl());
    cv.put("file_list_id", getListId());
    cv.put("file_display_order", getDisplayOrder());
    return cv;
  }

  @Override
  public String toString() {
    return "File [listId=" + listId + ", name=" + name + ", url=" + url + ", displayOrder=" + displayOrder + ", id=" + id + ", _class="
        + _class + ", updated=" + updated + "]";
  }

  @Override
  public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additional) {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    if (isDisabled()) {
      batch.add(ContentProviderOperation.newDelete(FileTable.buildByFileId(getId())).build());
    } else {
      batch.add(ContentProviderOperation.newInsert(FileTable.CONTENT_URI).withValues(makeContentValues()).build());
    }
    return batch;
  }

}
