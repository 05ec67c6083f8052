package com.elneren.common.model;

/**
 * The session token that the portal gives out at login.
 */
public class Session {
    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
