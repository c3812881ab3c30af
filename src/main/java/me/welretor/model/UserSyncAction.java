package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One of the current user's own actions (a like, a bookmark, a follow, a rating, a poll answer ...)
 * as kept in the user_sync table: its type, the id it applies to (mapping id), the server's id for the
 * action and what else the action carries (metadata, e.g. the rating as JSON or the chosen poll option).
 */
public class UserSyncAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionId;
    private UserAction type;
    private String mappingId;
    private String metadata;
    private boolean isWaitlisted;

    public UserSyncAction() {
    }

    /**
     * Reads a row of the user_sync table (columns named as in UtilCursor.IUserSyncQuery.PROJECTION)
     */
    public UserSyncAction(Cursor cursor) {
        // Columns are looked up by name. A column the cursor lacks gives null or false here
        // instead of an exception.
        this.actionId = getString(cursor, "action_id");
        int typeIndex = cursor.getColumnIndex("type");
        // A missing or SQL NULL type column leaves type null.
        if (typeIndex >= 0 && !cursor.isNull(typeIndex)) {
            int ordinal = cursor.getInt(typeIndex);
            // Only ordinals from 0 to values().length - 1 map to a type. With nine constants, a
            // stored 9 leaves type null.
            if (ordinal >= 0 && ordinal < UserAction.values().length) {
                this.type = UserAction.values()[ordinal];
            }
        }
        this.mappingId = getString(cursor, "mapping_id");
        this.metadata = getString(cursor, "metadata");
        int waitlistedIndex = cursor.getColumnIndex("is_waitlisted");
        // Any positive number counts as waitlisted. A missing column, NULL or 0 reads as false.
        this.isWaitlisted = waitlistedIndex >= 0 && !cursor.isNull(waitlistedIndex) && cursor.getInt(waitlistedIndex) > 0;
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the cursor does not have.
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("action_id", actionId);
        // Written by position, the same way the cursor constructor reads it back.
        cv.put("type", type.ordinal());
        cv.put("mapping_id", mappingId);
        cv.put("metadata", metadata);
        cv.put("is_waitlisted", isWaitlisted);
        return cv;
    }

    public UserAction getType() {
        return type;
    }

    public void setType(UserAction type) {
        this.type = type;
    }

    public String getMappingId() {
        return mappingId;
    }

    public void setMappingId(String mappingId) {
        this.mappingId = mappingId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public boolean getIsWaitlisted() {
        return isWaitlisted;
    }

    public void setIsWaitlisted(boolean isWaitlisted) {
        this.isWaitlisted = isWaitlisted;
    }

    @Override
    public String toString() {
        return "UserSyncAction{type=" + type + ", mappingId='" + mappingId + "', actionId='" + actionId
                + "', metadata='" + metadata + "', isWaitlisted=" + isWaitlisted + '}';
    }
}
