package com.gallavio.sync;

/**
 * Supplies the credentials of the account for the server calls.
 */
public interface CredentialsProvider {

    /**
     * @return the stored username and password, or null if none are stored
     */
    public BasicCredentials getBasicCredentials();

    /**
     * Stores the given username and password.
     */
    public void updateBasicCredentials(BasicCredentials credentials);

    /**
     * @return true if the account logs in with OAuth2 rather than a password
     */
    public boolean isOAuth2Credentials();
}
