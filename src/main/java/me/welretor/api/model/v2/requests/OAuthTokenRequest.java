package me.welretor.api.model.v2.requests;

import java.io.Serializable;

/**
 * The body that links a social account to the user (POST users/{userId}/oauth/{partner}): the partner's access
 * token (and secret for OAuth 1 partners) with the user's id on that network.
 */
public class OAuthTokenRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are only setters. The server gets these fields through serialization by field name, so
     * renames change the body. Fields that are not set stay null.
     */
    private String token;
    /**
     * Set only for OAuth 1 partners. For other partners it stays null.
     */
    private String tokenSecret;
    private String verifier;
    /**
     * Only the id field of the partner being linked is set; the other two stay null.
     */
    private String facebookUserId;
    private String twitterUserName;
    private String linkedInId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public void setTwitterUserName(String twitterUserName) {
        this.twitterUserName = twitterUserName;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }
}
