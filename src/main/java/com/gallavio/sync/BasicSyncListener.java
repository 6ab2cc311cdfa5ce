package com.gallavio.sync;

/**
 * Receives the events of the sync sessions of a source. This base does nothing; subclasses
 * override what they need.
 */
public class BasicSyncListener {

    /**
     * This base holds no state, so its constructor does nothing.
     */
    public BasicSyncListener() {
    }

    /**
     * Called once at the end of every session, whether it went well or not.
     */
    public void endSession(SyncReport report) {
    }
}
