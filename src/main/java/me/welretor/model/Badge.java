/*
 * Badge holds one badge row that is read from a database cursor by fixed column position and
 * turned back into a one-item content provider batch keyed by the inherited id. When isDisabled()
 * is true the batch deletes the row at that id's URI; otherwise it inserts all columns built by
 * getContentValues. Equality and hashing use the id, name and the three strings, so two badges
 * that differ only in display order or the local acquired flag count as equal.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.BadgesTable;

public class Badge extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Name
     */
    private String name;
    /**
     * Description
     */
    private String description;
    /**
     * Image URL for disabled badge
     */
    private String disabledImageUrl;
    /**
     * Image URL for default badge
     */
    private String imageUrl;

    /**
     * display order
     */
    private int displayOrder;


    /**
     * Local member to indicate if badge is acquired or unacquired
     */
    public transient boolean isAcquired;

    /**
     * Leaves every field at its default, so isAcquired starts false and displayOrder at 0 until
     * setters run.
     */
    public Badge() {

    }

    /**
     * Create a badge from a cursor
     *
     * @param cursor - cursor from which to read data
     */
    public Badge(final Cursor cursor) {
        super();

        // The cursor must already be on a row whose columns follow this order: 1 id, 2 name, 3
        // description, 4 disabled image URL, 5 image URL, 6 display order; column 0 is not read,
        // and swapping 4 and 5 would mix up the two images.
        this.id = cursor.getString(1);
        this.name = cursor.getString(2);
        this.description = cursor.getString(3);
        this.imageUrl = cursor.getString(5);
        this.disabledImageUrl = cursor.getString(4);
        this.displayOrder = cursor.getInt(6);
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


    public String getDisabledImageUrl() {
        return disabledImageUrl;
    }

    public void setDisabledImageUrl(String disabledImageUrl) {
        this.disabledImageUrl = disabledImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public String toString() {
        return "Badge [name=" + name + ", description=" + description
                + ", disabledImageUrl=" + disabledImageUrl + ", imageUrl="
                + imageUrl + ", displayOrder=" + displayOrder + "]";
    }


    /**
     * Create the content provider operation to insert a badge into the database,
     * or to delete it if the badge is disabled
     *
     * @return the content provider operation as described
     */

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(
            Object... objects) {

        // The list always ends up with exactly one operation, either the delete or the insert.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Both branches target the same by-id URI, so a badge that becomes disabled removes the
        // row a previous insert created.
        if(isDisabled()){
            batch.add(ContentProviderOperation
                    .newDelete(BadgesTable
                            .buildByIdUri(id)).build());
        } else {
            final ContentValues cv = getContentValues();
            batch.add(ContentProviderOperation.newInsert(BadgesTable.buildByIdUri(id))
                    .withValues(cv).build());
        }
        return batch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain Badge.
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        // id and name are dereferenced directly, so both must be non-null on this object; the
        // other strings are equal when both sides are null.
        if (!id.equals(badge.id)) return false;
        if (description != null ? !description.equals(badge.description) : badge.description != null)
            return false;
        if (disabledImageUrl != null ? !disabledImageUrl.equals(badge.disabledImageUrl) : badge.disabledImageUrl != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(badge.imageUrl) : badge.imageUrl != null)
            return false;
        // displayOrder and isAcquired are left out, matching hashCode below.
        return name.equals(badge.name);

    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with null strings adding 0,
        // so a badge whose three strings are null hashes to (31 * id.hashCode() + name.hashCode())
        // * 29791.
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (disabledImageUrl != null ? disabledImageUrl.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        return result;
    }

    /**
     * Get values to insert into the content resolver
     *
     * @return content values to insert into the provider
     */

    private ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();

        // Keys are the provider's column names; the display order is stored as an integer value.
        cv.put("badge_id", id);
        cv.put("name", name);
        cv.put("badge_description", description);
        cv.put("badge_image_url", imageUrl);
        cv.put("badge_disabled_image_url", disabledImageUrl);
        cv.put("badges_display_order", displayOrder);
        return cv;
    }

}
