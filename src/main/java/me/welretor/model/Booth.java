package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.BoothTable;

/**
 * A booth of the venue map: a rectangle on a map level. Exhibitors are placed on it by their booth identifier,
 * which is the booth's name.
 */
public class Booth extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private double left;
    private double top;
    private double width;
    private double height;
    private String levelId;

    /**
     * Keys are the booth table's column names; the name goes under booth_name, the value
     * exhibitors' booth identifiers match.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("booth_name", name);
        cv.put("left", left);
        cv.put("top", top);
        cv.put("width", width);
        cv.put("height", height);
        cv.put("level_id", levelId);
        return cv;
    }

    /**
     * Inserts the booth, or deletes it when the server disabled it
     */
    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... objects) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (isDisabled()) {
            // Deleted by id alone, so a disabled booth needs no other fields.
            batch.add(ContentProviderOperation.newDelete(BoothTable.buildBoothById(id)).build());
        } else {
            // Always a single insert on CONTENT_URI.
            batch.add(ContentProviderOperation.newInsert(BoothTable.CONTENT_URI).withValues(getContentValues()).build());
        }
        return batch;
    }

    @Override
    public String toString() {
        return "Booth{id='" + id + "', name='" + name + "', left=" + left + ", top=" + top + ", width=" + width
                + ", height=" + height + ", levelId='" + levelId + "'}";
    }
}
