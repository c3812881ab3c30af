package me.welretor.events;

/**
 * Events of the agenda reminders (AgendaAlarmService).
 */
public class AgendaAlarmEvents {

    private AgendaAlarmEvents() {
    }

    /**
     * Posted once the reminders of all the user's bookmarked sessions have been cancelled (e.g. before the data
     * of an old event is cleaned up).
     */
    public static class AgendaAlarmCanceledEvent {
    }
}
