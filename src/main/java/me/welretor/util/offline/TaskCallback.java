package me.welretor.util.offline;

/**
 * Told how an offline task (e.g. sending a lead captured while offline) ended.
 */
public interface TaskCallback {

    /**
     * @param response   the Value the server answered with
     * @param taskObject the object the task sent
     */
    void onSuccess(Object response, Object taskObject);

    /**
     * @param e          why it failed (a {@code ResponseException} with its error code for server or network errors)
     * @param taskObject the object the task tried to send
     */
    void onTaskFailed(Exception e, Object taskObject);
}
