/*
 * Links a source item to a target item under a relationship type string and writes that link to
 * the relationship table. Instances are filled only through setters. getContentProviderOperation
 * emits a delete by relationship id when the base model is disabled, and an insert of
 * makeContentValues otherwise.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.ItemRelationshipTable;

public class ItemRelationship extends BaseModel {

  private static final long serialVersionUID = -2555134680144022495L;

  /**
   * The class-level constants and those in ItemRelationShipType hold the same strings, so
   * comparisons against either set agree. SESSION_TO_SPEAKER and SESSION_TO_SPEAKERS both hold
   * 'SessionToSpeaker'.
   */
  public static final String SESSION_TO_EXHIBITOR = "SessionToExhibitor";
  public static final String SESSION_TO_SPEAKER = "SessionToSpeaker";

  /**
   * Only this interface defines the exhibitor-to-speaker type.
   */
  public interface ItemRelationShipType {
    public static final String SESSION_TO_EXHIBITOR = "SessionToExhibitor";
    public static final String SESSION_TO_SPEAKERS = "SessionToSpeaker";
    public static final String EXHIBITOR_TO_SPEAKER = "ExhibitorToSpeaker";
  }

  private String sourceItemId;
  private String targetItemId;
  private String type;

  public String getSourceItemId() {
    return sourceItemId;
  }

  public void setSourceItemId(String sourceItemId) {
    this.sourceItemId = sourceItemId;
  }

  public String getTargetItemId() {
    return targetItemId;
  }

  public void setTargetItemId(String targetItemId) {
    this.targetItemId = targetItemId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * The type is written unchanged, with no check against the constants above.
   */
  public ContentValues makeContentValues() {

    ContentValues cv = new ContentValues();
    cv.put("item_relationship_id", getId());
    cv.put("source_item_id", getSourceItemId());
    cv.put("target_item_id", getTargetItemId());
    cv.put("item_relationship_type", getType());
    return cv;
  }

  @Override
  public String toString() {
    return "ItemRelationships [sourceItemId=" + sourceItemId + ", targetItemId=" + targetItemId + ", type=" + type + "]";
  }

  @Override
  public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additional) {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    if (isDisabled()) {
      batch.add(ContentProviderOperation.newDelete(ItemRelationshipTable.createByItemRelationshipID(getId())).build());
    } else {
      batch.add(ContentProviderOperation.newInsert(ItemRelationshipTable.CONTENT_URI).withValues(makeContentValues()).build());
    }
    return batch;
  }

}
