package me.welretor.views.activityfeed;

/**
 * Posted when the activities of a feed group changed on the device (a like, a comment, a call to action),
 * so the cached rendering of that group is dropped on the next data change
 */
public class ActivityGroupModifiedEvent {

    /**
     * The group whose cached rendering gets dropped, as given; null is passed through unchanged.
     */
    private final String mActivityGroupId;

    public ActivityGroupModifiedEvent(String activityGroupId) {
        mActivityGroupId = activityGroupId;
    }

    public String getActivityGroupId() {
        return mActivityGroupId;
    }
}
