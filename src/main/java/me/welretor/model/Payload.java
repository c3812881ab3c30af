/*
 * Holds the content of a push notification as Gson deserializes it, with the nested "aps" object
 * reduced to its alert text. Callers read the alert through getAps, which flattens the nested
 * object into a plain string. The remaining fields are plain values: a check-in id, title,
 * details, route string and a type code. The type code is meant to carry one of the TYPE_
 * constants, and the String constants give the alert titles.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the payload from a push notification.
 * It is created by deserializing the content of the given push notification.
 *
 *
 */
public class Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills this from the "aps" JSON key; only the alert inside it is ever exposed.
     */
    @SerializedName("aps")
    private Aps aps;

    private int checkInId;
    private String title;

    public String getAps() {
        // Returns "" when the aps object is absent or its alert is null or empty, so callers never
        // receive null here.
        return aps == null || StringUtils.isEmpty(aps.getAlert()) ? "" : aps.getAlert();
    }

    public void setAps(Aps aps) {
        // Creates the holder on first use; later calls reuse it and only overwrite the alert.
        if (this.aps == null) {
            this.aps = new Aps();
        }

        // Copies just the alert text out of the argument instead of keeping the passed Aps, so
        // changes to that object later do not reach this payload.
        this.aps.setAlert("" + aps.getAlert());
    }

    public int getCheckinId() {
        return checkInId;
    }

    public void setCheckinId(int checkinId) {
        this.checkInId = checkinId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String details;
    private String route;

    /**
     * Expected to hold one of the TYPE_ values, for example TYPE_LIKE (3) for a like notification.
     */
    @PushMessageType private int pushNotificationType;

    // marker for push notification type
    public @interface PushMessageType{}

    // INT CONST for push notification types
    public static final int
            TYPE_CHECKIN = 1,
            TYPE_COMMENT = 2,
            TYPE_LIKE = 3,
            TYPE_WAITLIST = 4;

    // marker for push notification title
    public @interface PushMessageTitle{}

    // constants for push notification title
    public static final String
            MENTION_ALERT = "Mention Alert",
            LIKE_ALERT = "Like Alert",
            COMMENT_ALERT = "Comment Alert",
            UPDATE_ALERT = "Update Alert";

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public int getPushNotificationType() {
        return pushNotificationType;
    }

    public void setPushNotificationType(int pushNotificationType) {
        this.pushNotificationType = pushNotificationType;
    }

    @Override
    public String toString() {
        return "Payload{" +
                "aps=" + aps +
                ", checkInId=" + checkInId +
                ", title='" + title + '\'' +
                ", details='" + details + '\'' +
                ", route='" + route + '\'' +
                ", pushNotificationType=" + pushNotificationType +
                '}';
    }

    /**
     * Gson fills its alert from the "alert" key inside "aps".
     */
    private static class Aps implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("alert")
        private String alert;

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

    }

}
