package me.welretor.events;

/**
 * Posted on the EventBus (main thread) once the server has a photo that ImageUploadService uploaded, so that
 * screens showing those photos (feed, check-in, profile) reload them.
 */
public class PhotoUploadedEvent {
}
