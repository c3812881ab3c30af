package me.welretor.events;

/**
 * Posted when the local data can no longer be trusted (the account was signed out by the server):
 * the open activities log the user out, which wipes the data.
 */
public class PurgeAllDataEvent {
}
