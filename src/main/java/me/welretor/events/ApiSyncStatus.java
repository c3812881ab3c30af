package me.welretor.events;

/**
 * Where a change made on the device stands with the server.
 */
public enum ApiSyncStatus {
    /** Only stored on the device; it will be sent later. */
    NOT_SYNCED,
    /** Being sent now. */
    SYNCING,
    /** The server has it. */
    SYNC_COMPLETE,
    /** The server refused it. */
    ERROR,
    /** It waits for the network to come back. */
    NO_NETWORK,
    /** Nothing is waiting to be sent. */
    NOTHING_TO_SYNC
}
