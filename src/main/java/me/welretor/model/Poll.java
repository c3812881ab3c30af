/*
 * Represents a poll and turns itself into content-provider write operations. When the poll is
 * disabled, the batch deletes the poll's row. Otherwise the batch inserts a row built by
 * getContentValues. That row stores the dates as epoch milliseconds and packs the option and
 * response lists into JSON text through one shared Gson parser.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.tables.PollTable;
import me.welretor.image.Utils;

/**
 * The {@link Poll} class represents a Poll in WelreTor Data.
 *
 */
public class Poll extends BaseModel {

    private static final long serialVersionUID = 2L;

    /**
     * A single parser shared by every instance; it encodes options and responses into text
     * columns.
     */
    private static final Gson gson = Utils.createV2GsonParser();

    private String itemId;
    private String name;
    private Date startDate;
    private Date endDate;
    private int points;

    private List<PollOption> options;
    private PollResponses responses;

    /**
     * Returns the same literal as serialVersionUID; the two must be changed together.
     */
    public static long getSerialVersionUID() {
        return 2L;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PollResponses getResponses() {
        return responses;
    }

    public void setResponses(PollResponses responses) {
        this.responses = responses;
    }

    public List<PollOption> getOptions() {
        return options;
    }

    public void setOptions(List<PollOption> options) {
        this.options = options;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public String toString() {
        return "Poll{" +
                "itemId='" + itemId + '\'' +
                ", name='" + name + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", points=" + points +
                ", options=" + options +
                ", responses=" + responses +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A disabled poll produces exactly one delete for its id and no insert.
        if (isDisabled()) {
            batch.add(ContentProviderOperation.newDelete(PollTable.buildPollForId(getId())).build());
            return batch;
        }
        ContentValues pollContentValues = getContentValues();
        // Inserts against the per-id poll URI instead of a table-wide URI.
        batch.add(ContentProviderOperation.newInsert(PollTable.buildPollForId(getId()))
                .withValues(pollContentValues).build());
        return batch;
    }

    /**
     * Both startDate and endDate must be non-null, because getTime() is called on each of them
     * unconditionally.
     */
    private ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("poll_id", id);
        // Dates are stored as epoch milliseconds, so a Date one second after the epoch is written
        // as 1000.
        cv.put("poll_end_date", endDate.getTime());
        cv.put("item_id", itemId);
        // The option list is kept as a single JSON string; a null list is encoded by Gson as the
        // text "null".
        cv.put("poll_options", gson.toJson(options));
        cv.put("poll_points", points );
        cv.put("poll_name", name);
        cv.put("poll_start_date", startDate.getTime());
        // Without responses, the count, recent-user and response-option columns are left out of
        // the values entirely instead of being written as null.
        if (responses != null) {
            cv.put("poll_response_count", responses.getCount());
            cv.put("poll_user_response", gson.toJson(responses.getRecentUsers()));
            cv.put("poll_response_options", gson.toJson(responses.getOptions()));
        }
        return cv;
    }

}
