/*
 * Maps an item between the server model, a row of the items table read through one of two cursor
 * projections, and the ContentValues and content provider operations that write it back. A
 * cursor-built item remembers the cursor's column names, and getContentValues then writes only
 * those columns plus the complete flag. Dates travel as epoch milliseconds, with 0 meaning none,
 * and id lists travel as comma-separated text.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.db.tables.ItemTable;

import org.apache.commons.lang3.StringUtils;

/**
 * An item of a list: a session (agenda), a speaker, an exhibitor, a file holder or a plain item.
 * It comes from the server (data dump, items/{id}) and is kept in the items table.
 */
public class Item extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String summary;
    private String imageUrl;
    private String listId;
    private String listName;

    /**
     * Null when unknown. Stored as 0 and read back as null by toDate.
     */
    private Date startDate;
    private Date endDate;

    private String location;
    private String city;
    private String state;
    private String longitude;
    private String latitude;
    private String distance;

    private int displayOrder;
    private double averageRating;
    /**
     * Neither cursor branch reads this, so an item built from a cursor keeps 0 here.
     */
    private int currentUserRating;

    private boolean canMessage;
    private boolean canRequestInformation;
    private boolean hasRequestedInformation;

    private String boothIdentifier;

    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private String phoneNumber;
    private String email;
    private String website;
    private String facebook;
    private String twitter;
    private String linkedIn;
    private String connectedUserId;

    /**
     * Null for a new item until set. The items-query cursor branch fills them with lists that may
     * be empty but are never null, while the agenda branch leaves them null.
     */
    private List<String> sessionTrackIds;
    private List<String> filterIds;
    private List<String> surveyIds;

    /**
     * Local only: the columns of the items table this item was read from (null for an item from the server)
     */
    private transient Set<String> readColumns;

    /**
     * Leaves readColumns null, so getContentValues writes every column.
     */
    public Item() {
    }

    /**
     * Reads an item from a cursor of the items table.
     *
     * @param cursor      the cursor, on the row to read
     * @param agendaQuery true for a cursor built from UtilCursor.IAgendaQuery.PROJECTION, false for one built from
     *                    UtilCursor.IItemsQuery.PROJECTION
     */
    public Item(Cursor cursor, boolean agendaQuery) {
        super();
        // The agenda projection is read by position, skipping indexes 0 and 10. Only the session
        // fields are set, and every other field keeps its default.
        if (agendaQuery) {
            this.id = cursor.getString(1);
            this.listId = cursor.getString(2);
            this.name = cursor.getString(3);
            this.description = cursor.getString(4);
            this.imageUrl = cursor.getString(5);
            this.startDate = toDate(cursor.getLong(6));
            this.endDate = toDate(cursor.getLong(7));
            this.location = cursor.getString(8);
            this.displayOrder = cursor.getInt(9);
            this.summary = cursor.getString(11);
        } else {
            // In the items projection, indexes 0, 6 and 15 are not read. The indexes must follow
            // the order of UtilCursor.IItemsQuery.PROJECTION, or fields get the wrong columns.
            this.id = cursor.getString(1);
            this.description = cursor.getString(2);
            this.imageUrl = cursor.getString(3);
            this.name = cursor.getString(4);
            this.listId = cursor.getString(5);
            this.averageRating = cursor.getDouble(7);
            this.city = cursor.getString(8);
            this.state = cursor.getString(9);
            this.longitude = cursor.getString(10);
            this.latitude = cursor.getString(11);
            this.distance = cursor.getString(12);
            this.location = cursor.getString(13);
            this.displayOrder = cursor.getInt(14);
            // These columns hold integers, so any positive value counts as true.
            this.canMessage = cursor.getInt(16) > 0;
            this.canRequestInformation = cursor.getInt(17) > 0;
            this.hasRequestedInformation = cursor.getInt(18) > 0;
            this.startDate = toDate(cursor.getLong(19));
            this.endDate = toDate(cursor.getLong(20));
            this.sessionTrackIds = fromCsv(cursor.getString(21));
            this.filterIds = fromCsv(cursor.getString(22));
            this.surveyIds = fromCsv(cursor.getString(23));
            this.summary = cursor.getString(24);
            this.boothIdentifier = cursor.getString(25);
            this.title = cursor.getString(26);
            this.company = cursor.getString(27);
            this.lastName = cursor.getString(28);
        }
        // Records every column the cursor offers, whether read into a field or not.
        // getContentValues later drops any value whose key is not among these names.
        this.readColumns = new HashSet<>(Arrays.asList(cursor.getColumnNames()));
    }

    private static Date toDate(long millis) {
        // 0 stands for no date. For example, 0 gives null and 1000 gives one second after the
        // epoch.
        return millis == 0 ? null : new Date(millis);
    }

    /**
     * Splits on commas, trims each part and drops blank ones: " a, ,b" gives [a, b]. Null or blank
     * input gives an empty list, never null.
     */
    private static List<String> fromCsv(String csv) {
        List<String> values = new ArrayList<>();
        if (StringUtils.isNotBlank(csv)) {
            for (String value : csv.split(",")) {
                if (StringUtils.isNotBlank(value)) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static String toCsv(List<String> values) {
        // A null list stays a null column. [a, b] becomes "a,b", and an empty list becomes an
        // empty string, which fromCsv reads back as an empty list.
        return values == null ? null : StringUtils.join(values, ",");
    }

    /**
     * @return true when the item has both a start and an end time (a session)
     */
    public boolean hasItemTimings() {
        // Checks getTime as well, since a Date of 0 would be written as 0 and therefore mean no
        // date.
        return startDate != null && endDate != null && startDate.getTime() != 0 && endDate.getTime() != 0;
    }

    /**
     * The values of the items table for this item.
     *
     * @param complete whether this is the item's complete record (complete = 1); incomplete rows are not listed
     */
    public ContentValues getContentValues(boolean complete) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("summary", summary);
        cv.put("image_url", imageUrl);
        cv.put("list_id", listId);
        cv.put("list_name", listName);
        // A missing date is written as 0, the value toDate maps back to null.
        cv.put("start_date", startDate != null ? startDate.getTime() : 0);
        cv.put("end_date", endDate != null ? endDate.getTime() : 0);
        cv.put("location", location);
        cv.put("city", city);
        cv.put("state", state);
        cv.put("longitude", longitude);
        cv.put("latitude", latitude);
        cv.put("distance", distance);
        cv.put("display_order", displayOrder);
        cv.put("average_rating", averageRating);
        cv.put("current_user_rating", currentUserRating);
        cv.put("can_message", canMessage);
        cv.put("can_request_information", canRequestInformation);
        cv.put("has_requested_information", hasRequestedInformation);
        cv.put("booth_identifier", boothIdentifier);
        cv.put("item_first_name", firstName);
        cv.put("item_last_name", lastName);
        cv.put("item_title", title);
        cv.put("item_company", company);
        cv.put("item_phone_number", phoneNumber);
        cv.put("item_email", email);
        cv.put("item_website", website);
        cv.put("item_facebook", facebook);
        cv.put("item_twitter", twitter);
        cv.put("item_linkedIn", linkedIn);
        cv.put("item_connected_user_id", connectedUserId);
        cv.put("session_track_ids", toCsv(sessionTrackIds));
        cv.put("filter_ids", toCsv(filterIds));
        cv.put("survey_ids", toCsv(surveyIds));
        // Null for items built with the no-argument constructor, which therefore write all
        // columns.
        if (readColumns != null) {
            // an item read from the table writes back only the columns it read: the others keep their values
            for (String column : new ArrayList<>(cv.keySet())) {
                if (!readColumns.contains(column)) {
                    cv.remove(column);
                }
            }
        }
        // Put after the filtering so the complete flag is written even when the cursor had no
        // column by that name.
        cv.put("complete", complete ? 1 : 0);
        return cv;
    }

    /**
     * Inserts the item (complete) into the items table, or deletes it when the server disabled it
     */
    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... objects) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A disabled item becomes a delete of its row. Otherwise it becomes an insert with
        // complete set to 1. The objects arguments are not used.
        if (isDisabled()) {
            batch.add(ContentProviderOperation.newDelete(ItemTable.buildItemUri(id)).build());
        } else {
            batch.add(ContentProviderOperation.newInsert(ItemTable.buildItemUri(id))
                    .withValues(getContentValues(true)).build());
        }
        return batch;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public void setHasRequestedInformation(boolean hasRequestedInformation) {
        this.hasRequestedInformation = hasRequestedInformation;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at id, name, listId, startDate and endDate, so two items that differ
        // only in description or rating are equal.
        if (this == o) return true;
        if (!(o instanceof Item)) return false;
        Item item = (Item) o;
        return ObjectUtils.isEqual(id, item.id)
                && ObjectUtils.isEqual(name, item.name)
                && ObjectUtils.isEqual(listId, item.listId)
                && ObjectUtils.isEqual(startDate, item.startDate)
                && ObjectUtils.isEqual(endDate, item.endDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, with null counted as 0, so equal items hash
        // alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (listId != null ? listId.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Item{id='" + id + "', name='" + name + "', listId='" + listId + "', startDate=" + startDate
                + ", endDate=" + endDate + ", location='" + location + "'}";
    }
}
