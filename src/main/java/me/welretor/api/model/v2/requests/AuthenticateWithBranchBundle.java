/*
 * Serializable request body that holds one seamless login token, set and read through its accessor
 * pair.
 */
package me.welretor.api.model.v2.requests;

import java.io.Serializable;

public class AuthenticateWithBranchBundle implements Serializable{
    private static final long serialVersionUID = 1L;
    private String SeamlessLoginToken;


    public String getSeamlessLoginToken() {
        return SeamlessLoginToken;
    }
    public void setSeamlessLoginToken(String seamlessLoginToken) {
        SeamlessLoginToken = seamlessLoginToken;
    }


}
