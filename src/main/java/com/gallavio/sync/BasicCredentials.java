package com.gallavio.sync;

/**
 * A username and password, sent as HTTP Basic credentials on the SAPI calls.
 */
public class BasicCredentials {

    /**
     * Stored as given, with no check for null or empty values.
     */
    private String username;
    private String password;

    public BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
