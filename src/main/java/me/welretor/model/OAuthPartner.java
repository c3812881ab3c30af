package me.welretor.model;

/**
 * The social networks a user can link to the profile. The API path of a partner is its lower-case name.
 */
public enum OAuthPartner {
    /**
     * The API path is built from these names, so renaming a constant changes the partner's path.
     */
    FACEBOOK,
    TWITTER,
    LINKEDIN
}
