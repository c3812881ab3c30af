package me.welretor.events;

/**
 * Posted on the EventBus by the background sync (pending leads) when its state changes.
 */
public class ApiSyncEvent {

    private final ApiSyncStatus status;

    public ApiSyncEvent(ApiSyncStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ApiSyncEvent{" + status + "}";
    }
}
