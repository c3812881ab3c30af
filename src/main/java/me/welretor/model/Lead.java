/*
 * Holds one captured lead and converts it between a leads-table cursor row, the object and the
 * ContentValues written back. The Cursor constructor reads the person columns into a LeadUser, the
 * sync bookkeeping into plain fields, the capturer id into a bare User and the qualification text
 * into an int array. getContentValuesForLead writes the same columns back, turning null dates into
 * 0 and the array back into comma-separated text. parseQualification and qualificationToCsv are
 * the two halves of that text form.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A lead an exhibitor captured by scanning a badge: what was scanned, the person (lead user), the capturer
 * (user), notes and qualification. A lead scanned on the device has a temporary id and is sent to the server
 * in the background (synced / syncing / next try / retries) until the server gives it its id.
 */
public class Lead extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String tempId;
    private LeadUser leadUser;
    private User user;
    private String notes;
    private String scannedData;
    private int scanType;
    private int source;
    private Date created;
    /**
     * Null means no qualification; stored as comma-separated text such as "3,1".
     */
    private int[] qualificationValues;

    private boolean synced;
    private boolean syncing;
    private long tryNextStamp;
    /**
     * Count of send attempts so far, stored in lead_sync_retries.
     */
    private int numberOFRetries;

    public Lead() {
    }

    /**
     * Reads a lead from a cursor built from UtilCursor.ILeadsQuery.PROJECTION
     */
    public Lead(Cursor cursor) {
        super();
        // Columns are read by fixed position, so this order must match the projection named above.
        LeadUser person = new LeadUser();
        person.setFirstName(cursor.getString(1));
        person.setLastName(cursor.getString(2));
        long updatedMillis = cursor.getLong(3);
        // A stored 0 means no time and becomes null; getContentValuesForLead writes 0 for a null
        // date, so null survives a save and reload. The scan time below follows the same rule.
        this.updated = updatedMillis == 0 ? null : new Date(updatedMillis);
        this.id = cursor.getString(4);
        person.setIdentifier(cursor.getString(5));
        this.synced = cursor.getInt(6) > 0;
        person.setImageUrl(cursor.getString(7));
        person.setTitle(cursor.getString(8));
        person.setId(cursor.getString(9));
        this.notes = cursor.getString(10);
        person.setEmailAddress(cursor.getString(11));
        this.scannedData = cursor.getString(12);
        this.syncing = cursor.getInt(13) > 0;
        this.tempId = cursor.getString(14);
        long scannedAt = cursor.getLong(15);
        this.created = scannedAt == 0 ? null : new Date(scannedAt);
        // Read as raw milliseconds with no 0-to-null conversion, unlike the dates.
        this.tryNextStamp = cursor.getLong(16);
        this.scanType = cursor.getInt(17);
        this.source = cursor.getInt(18);
        this.numberOFRetries = cursor.getInt(19);
        person.setCompany(cursor.getString(20));
        String capturerId = cursor.getString(21);
        // A blank capturer id leaves user null rather than a User with an empty id; on save a null
        // user writes a null capturer id.
        if (StringUtils.isNotBlank(capturerId)) {
            User capturer = new User();
            capturer.setId(capturerId);
            this.user = capturer;
        }
        this.qualificationValues = parseQualification(cursor.getString(22));
        this.leadUser = person;
    }

    /**
     * Parses the stored qualification text into codes: blank text gives null, each comma-separated
     * part is trimmed and parsed, and blank or non-numeric parts are dropped. For example " 3,
     * x,,1" gives {3, 1}, and "x" gives an empty array, not null.
     */
    private static int[] parseQualification(String csv) {
        if (StringUtils.isBlank(csv)) {
            return null;
        }
        List<Integer> values = new ArrayList<>();
        for (String value : csv.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                try {
                    values.add(Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    // not a qualification value: skipped
                }
            }
        }
        // The list is copied into a primitive array because the field is int[].
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Inverse of parseQualification: {3, 1} becomes "3,1" and null stays null. An empty array
     * becomes "", which parseQualification reads back as null because it is blank.
     */
    private static String qualificationToCsv(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                csv.append(',');
            }
            csv.append(values[i]);
        }
        return csv.toString();
    }

    /**
     * @return the values of the lead table for the given lead
     */
    public static ContentValues getContentValuesForLead(Lead lead) {
        ContentValues cv = new ContentValues();
        cv.put("lead_id", lead.getId());
        cv.put("lead_temp_id", lead.getTempId());
        LeadUser person = lead.getLeadUser();
        // Without a LeadUser the person columns are left out of the values entirely rather than
        // set to null.
        if (person != null) {
            cv.put("lead_first_name", person.getFirstName());
            cv.put("lead_last_name", person.getLastName());
            cv.put("lead_identifer", person.getIdentifier());
            cv.put("lead_image_url", person.getImageUrl());
            cv.put("lead_title", person.getTitle());
            cv.put("lead_user_id", person.getId());
            cv.put("lead_email", person.getEmailAddress());
            cv.put("lead_company", person.getCompany());
        }
        // Null dates are written as 0, the value the Cursor constructor turns back into null.
        cv.put("lead_updated", lead.getUpdated() != null ? lead.getUpdated().getTime() : 0);
        cv.put("lead_synced", lead.isSynced());
        cv.put("lead_is_syncing", lead.isSyncing());
        cv.put("lead_notes", lead.getNotes());
        cv.put("lead_scanned_data", lead.getScannedData());
        cv.put("lead_scanned_at", lead.getCreated() != null ? lead.getCreated().getTime() : 0);
        cv.put("lead_try_next_time", lead.getTryNextStamp());
        cv.put("lead_scan_type", lead.getScanType());
        cv.put("lead_source", lead.getSource());
        cv.put("lead_sync_retries", lead.getNumberOFRetries());
        // Only the capturer's id is stored; the rest of that user is not part of the lead row.
        cv.put("lead_capturer_id", lead.getUser() != null ? lead.getUser().getId() : null);
        cv.put("lead_qualification", qualificationToCsv(lead.getQualificationValues()));
        return cv;
    }

    /**
     * @return true when the server matched the scanned badge to an attendee of the event
     */
    public boolean hasLinkedUser() {
        // Checks only that the lead's person has a non-blank user id; the identifier from the
        // badge alone does not count.
        return leadUser != null && StringUtils.isNotBlank(leadUser.getId());
    }

    public boolean hasScannedData() {
        return StringUtils.isNotBlank(scannedData);
    }

    public boolean hasNotes() {
        return StringUtils.isNotBlank(notes);
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public LeadUser getLeadUser() {
        return leadUser;
    }

    public void setLeadUser(LeadUser leadUser) {
        this.leadUser = leadUser;
    }

    /**
     * @return the user who captured the lead
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getScannedData() {
        return scannedData;
    }

    public void setScannedData(String scannedData) {
        this.scannedData = scannedData;
    }

    /**
     * @return how the badge was read: 1 QR code, 2 bar code
     */
    public int getScanType() {
        return scanType;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /**
     * @return where the lead comes from: 1 a badge scan on the device
     */
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * @return when the badge was scanned
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @return the qualification codes (0 none, 1 bad, 2 neutral, 3 good), or null
     */
    public int[] getQualificationValues() {
        return qualificationValues;
    }

    public void setQualificationValues(int[] qualificationValues) {
        this.qualificationValues = qualificationValues;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * @return the time (ms) before which the lead is not to be sent again
     */
    public long getTryNextStamp() {
        return tryNextStamp;
    }

    public void setTryNextStamp(long tryNextStamp) {
        this.tryNextStamp = tryNextStamp;
    }

    public int getNumberOFRetries() {
        return numberOFRetries;
    }

    public void setNumberOFRetries(int numberOFRetries) {
        this.numberOFRetries = numberOFRetries;
    }

    @Override
    public String toString() {
        return "Lead{id='" + id + "', tempId='" + tempId + "', leadUser=" + leadUser + ", notes='" + notes
                + "', scannedData='" + scannedData + "', synced=" + synced + ", syncing=" + syncing + '}';
    }
}
