package me.welretor.events;

/**
 * Posted on the EventBus (main thread) once ImageUploadService has uploaded all the photos it was given, so that
 * screens showing those photos (feed, check-in, profile) reload them.
 */
public class PhotoUploadedEvent {
}
