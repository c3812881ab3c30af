package me.welretor.api;

import java.util.Locale;

/**
 * The screens ("micro apps") an event's configuration can put in the navigation drawer.
 * A grid entry's Android URL names one as its third segment, e.g. {@code tt://app/agenda/12}.
 */
public enum MicroApps {
    AGENDA,
    TOPIC,
    LEADS,
    FAVORITES,
    PROFILE,
    LEADERBOARD,
    TOPICINFO,
    ABOUT,
    WEB,
    SETTINGS,
    USERS,
    ACTIVITYFEED,
    UNIVERSALFEED,
    ITEM,
    UPDATE,
    FRIENDS,
    BADGES,
    AGENDAGROUP,
    SUBJECTS,
    SURVEY,
    MAP,
    PHOTOFEED,
    QRCODESCANNER,
    POLL,
    /** A name the app does not know: shows the error screen. */
    ERROR;

    /**
     * @param name the micro app's name as written in the configuration, in any case
     * @return the micro app, or {@link #ERROR} for a blank or unknown name
     */
    public static MicroApps getMicroAppByName(String name) {
        // A blank name trims to "", which matches no constant, so it also gives ERROR.
        if (name == null) {
            return ERROR;
        }
        // Locale.US keeps the upper-casing independent of the device locale. In a Turkish locale
        // "item" would not become "ITEM".
        String key = name.trim().toUpperCase(Locale.US);
        for (MicroApps microApp : values()) {
            if (microApp.name().equals(key)) {
                return microApp;
            }
        }
        return ERROR;
    }
}
