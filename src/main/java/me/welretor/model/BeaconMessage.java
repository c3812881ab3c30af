/*
 * Represents a message tied to a beacon by beacon id and major and minor ids, with a numeric type,
 * trigger delay, display text, action button and an optional active time window. It is built
 * either from explicit values or from a database cursor, and getContentValues writes it back under
 * the same column names. A null start or end time is stored as 0, and the cursor constructor reads
 * 0 back as null. shouldProcessBeaconMessage filters by that window, and
 * getContentProviderOperation turns the disabled flag into either a delete by id or an insert into
 * the table.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import me.welretor.db.tables.BeaconMessagesTable;

public class BeaconMessage extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * The numeric types stored in beaconMessageType; getTypeString maps each to one of the string
     * constants below.
     */
    public static final int TYPE_WELCOME = 1;

    public static final int TYPE_POLL_OR_SURVEY = 2;

    public static final int TYPE_APP_CONTENT = 3;

    public static final int TYPE_EXHIBITOR = 4;

    private static final String STRING_WELCOME = "welcome";

    private static final String STRING_POLL_OR_SURVEY = "surveyorpoll";

    private static final String STRING_APP_CONTENT = "content";

    private static final String STRING_EXHIBITOR = "sponsored";

    private String beaconId;

    private int majorId;

    private int minorId;

    private int beaconMessageType;

    private int secondsToTrigger;

    private String name;

    private String title;

    private String body;

    private String actionButtonText;

    private String actionButtonLink;

    /**
     * Neither constructor sets this field and getContentValues does not write it, so it holds only
     * what the setter assigns and is 0 otherwise.
     */
    private int millisecondsToTrigger;

    private Date startTime;

    private Date endTime;

    public BeaconMessage(String id, String beaconId, int majorId, int minorId,
                         int beaconMessageType, int secondsToTrigger, String name, String title,
                         String body, String actionButtonText, String actionButtonLink,
                         Date startTime, Date endTime) {
        // Fills every stored field; millisecondsToTrigger stays 0 and the disabled flag stays
        // false.
        this.id = id;
        this.beaconId = beaconId;
        this.majorId = majorId;
        this.minorId = minorId;
        this.beaconMessageType = beaconMessageType;
        this.secondsToTrigger = secondsToTrigger;
        this.name = name;
        this.title = title;
        this.body = body;
        this.actionButtonText = actionButtonText;
        this.actionButtonLink = actionButtonLink;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public BeaconMessage(final Cursor cursor) {
        super();
        // Reads columns 1 through 13 in order; column 0 is not read.
        this.id = cursor.getString(1);
        this.beaconId = cursor.getString(2);
        this.majorId = cursor.getInt(3);
        this.minorId = cursor.getInt(4);
        this.beaconMessageType = cursor.getInt(5);
        this.secondsToTrigger = cursor.getInt(6);
        this.name = cursor.getString(7);
        this.title = cursor.getString(8);
        this.body = cursor.getString(9);
        this.actionButtonText = cursor.getString(10);
        this.actionButtonLink = cursor.getString(11);

        // Leaves the start time null when the column is null or holds 0. This matches
        // getContentValues, which writes 0 for a null time, so a missing time survives a round
        // trip.
        if (!cursor.isNull(12)) {
            long time = cursor.getLong(12);
            if (time != 0) {
                this.startTime = new Date(time);
            }
        }

        // Applies the same null-or-zero rule to the end time.
        if (!cursor.isNull(13)) {
            long time = cursor.getLong(13);
            if (time != 0) {
                this.endTime = new Date(time);
            }
        }

    }

    public int getMillisecondsToTrigger() {
        return millisecondsToTrigger;
    }

    public void setMillisecondsToTrigger(int millisecondsToTrigger) {
        this.millisecondsToTrigger = millisecondsToTrigger;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public int getMajorId() {
        return majorId;
    }

    public void setMajorId(int majorId) {
        this.majorId = majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    public void setMinorId(int minorId) {
        this.minorId = minorId;
    }

    public int getBeaconMessageType() {
        return beaconMessageType;
    }

    public void setBeaconMessageType(int beaconMessageType) {
        this.beaconMessageType = beaconMessageType;
    }

    public int getSecondsToTrigger() {
        return secondsToTrigger;
    }

    public void setSecondsToTrigger(int secondsToTrigger) {
        this.secondsToTrigger = secondsToTrigger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public void setActionButtonText(String actionButtonText) {
        this.actionButtonText = actionButtonText;
    }

    public String getActionButtonLink() {
        return actionButtonLink;
    }

    public void setActionButtonLink(String actionButtonLink) {
        this.actionButtonLink = actionButtonLink;
    }

    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("beacon_message_id", id);
        cv.put("beacon_id", beaconId);
        cv.put("major_id", majorId);
        cv.put("minor_id", minorId);
        cv.put("beacon_message_type", beaconMessageType);
        cv.put("seconds_to_trigger", secondsToTrigger);
        cv.put("name", name);
        cv.put("title", title);
        cv.put("body", body);
        cv.put("action_button_text", actionButtonText);
        cv.put("action_button_link", actionButtonLink);

        // Times are stored as epoch milliseconds, with 0 standing for no time.
        if (startTime != null) {
            cv.put("start_time", startTime.getTime());
        } else {
            cv.put("start_time", 0);
        }

        if (endTime != null) {
            cv.put("end_time", endTime.getTime());
        } else {
            cv.put("end_time", 0);
        }

        return cv;
    }

    public String getTypeString() {
        // Defaults to an empty string, so any type other than 1 to 4 yields "". For example type 3
        // yields "content".
        String typeString = "";
        if (beaconMessageType == TYPE_WELCOME) {
            typeString = STRING_WELCOME;
        } else if (beaconMessageType == TYPE_POLL_OR_SURVEY) {
            typeString = STRING_POLL_OR_SURVEY;
        } else if (beaconMessageType == TYPE_APP_CONTENT) {
            typeString = STRING_APP_CONTENT;
        } else if (beaconMessageType == TYPE_EXHIBITOR) {
            typeString = STRING_EXHIBITOR;
        }

        return typeString;
    }

    /**
     * Check if we should process a beacon message based on the start and end times of the beacon messages.
     *
     * @param currentTimeInMillis current time in milliseconds
     * @return boolean representing whether 1. we should process beacon message or 2. beacon message expired and should not be processed
     */
    public boolean shouldProcessBeaconMessage(long currentTimeInMillis) {
        boolean processBeacon = true;

        // The window applies only when both ends are set; if either is null the message is always
        // processed.
        if (startTime != null && endTime != null) {
            final long startTimeInMillis = startTime.getTime();
            final long endTimeInMillis = endTime.getTime();

            // Both bounds are inclusive. With a start of 1000 and an end of 2000, a time of 2000
            // is processed but 2001 and 999 are not.
            if (currentTimeInMillis < startTimeInMillis || currentTimeInMillis > endTimeInMillis) {
                processBeacon = false;
            }
        }

        return processBeacon;
    }

    @Override
    public String toString() {
        return "BeaconMessage{" +
                "id=" + id +
                ", beaconId='" + beaconId + '\'' +
                ", majorId=" + majorId +
                ", minorId=" + minorId +
                ", beaconMessageType=" + beaconMessageType +
                ", secondsToTrigger=" + secondsToTrigger +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", actionButtonText='" + actionButtonText + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", actionButtonLink='" + actionButtonLink +
                ", millisecondsToTrigger='" + millisecondsToTrigger + '\'' +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(final Object... args) {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A disabled message becomes a delete on its id URI. Any other message becomes an insert
        // on the table's content URI rather than an id URI.
        if (isDisabled()) {
            batch.add(ContentProviderOperation.newDelete(BeaconMessagesTable.buildBeaconMesssageForIdUri(id))
                    .build());
        } else {
            batch.add(ContentProviderOperation.newInsert(BeaconMessagesTable.CONTENT_URI)
                    .withValues(getContentValues()).build());
        }
        return batch;
    }

}
