package me.welretor.social;

/**
 * An OAuth 1 access token (token and secret) a social network granted.
 */
public class AccessToken {

    /**
     * Both fields stay null until set. Nothing here checks them.
     */
    private String token;
    private String secret;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
