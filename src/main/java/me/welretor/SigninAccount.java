package me.welretor;

import android.net.Uri;

/**
 * An account found on the device (the owner's contact profile or a Google account) that the user can sign in
 * with; its name, job and picture also prefill the profile.
 */
public class SigninAccount {

    /**
     * Every field starts null and nothing here checks them, so readers must allow for any value
     * the account lacks.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String company;
    private String title;
    private Uri profilePictureUri;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    public void setProfilePictureUri(Uri profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }
}
