package me.welretor.views.activityfeed;

import java.util.Date;

/**
 * Posted when the feed's data changed in the database. Without a date the whole feed was reloaded;
 * with one, only the groups reported by {@link ActivityGroupModifiedEvent} changed.
 */
public class ActivityItemCursorDataChangedEvent {

    /**
     * Null means the whole feed was reloaded; the task sets it to the time just after saving.
     */
    private final Date mModifiedBefore;

    public ActivityItemCursorDataChangedEvent(Date modifiedBefore) {
        mModifiedBefore = modifiedBefore;
    }

    public Date getModifiedBefore() {
        return mModifiedBefore;
    }
}
