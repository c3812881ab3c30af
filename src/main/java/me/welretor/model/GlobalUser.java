package me.welretor.model;

/**
 * The account a person signs in with, across events. Its id and password token sign the calls made
 * before an event is chosen.
 */
public class GlobalUser extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String emailAddress;
    private String passwordToken;

    public String getUserName() {
        return userName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    @Override
    public String toString() {
        // passwordToken is left out, so printing or logging a GlobalUser does not show it; keep it
        // out.
        return "GlobalUser{id='" + id + "', userName='" + userName + "', emailAddress='" + emailAddress + "'}";
    }
}
