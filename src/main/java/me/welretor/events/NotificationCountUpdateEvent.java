package me.welretor.events;

/**
 * Posted on the EventBus when the number of unread notifications is known or changes.
 */
public class NotificationCountUpdateEvent {

    private final int mCount;

    public NotificationCountUpdateEvent(int count) {
        mCount = count;
    }

    /**
     * @return the number of unread notifications
     */
    public int getCount() {
        return mCount;
    }
}
