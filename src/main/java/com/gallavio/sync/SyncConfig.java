package com.gallavio.sync;

/**
 * Settings shared by all the sync sessions.
 */
public class SyncConfig {

    /** The last nonce used by the client for an authenticated session, saved by the app */
    public String clientNonce = null;

    /** Whether the session may compress its messages; turned off after a compression failure */
    public boolean compress = true;

    /**
     * Defaults: no saved nonce, and compression allowed.
     */
    public SyncConfig() {
    }
}
