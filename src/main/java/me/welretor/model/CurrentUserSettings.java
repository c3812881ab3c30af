package me.welretor.model;

import java.io.Serializable;

/**
 * The signed-in user's notification settings: whether the people they follow are told of their check-ins
 * (send) and whether they are told of the check-ins of the people they follow (receive).
 */
public class CurrentUserSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags are false until set or read in. The setters change only this object.
     */
    private boolean sendToFollowers;
    private boolean receiveFromFollowers;

    public boolean isSendToFollowers() {
        return sendToFollowers;
    }

    public void setSendToFollowers(boolean sendToFollowers) {
        this.sendToFollowers = sendToFollowers;
    }

    public boolean isReceiveFromFollowers() {
        return receiveFromFollowers;
    }

    public void setReceiveFromFollowers(boolean receiveFromFollowers) {
        this.receiveFromFollowers = receiveFromFollowers;
    }

    @Override
    public String toString() {
        return "CurrentUserSettings{sendToFollowers=" + sendToFollowers + ", receiveFromFollowers="
                + receiveFromFollowers + '}';
    }
}
