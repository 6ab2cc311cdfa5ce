package com.gallavio.sync;

/**
 * Opaque information about the origin of a sync request, handed along to the sync manager.
 */
public class SyncContext {

    /**
     * No fields, so a manager can learn nothing from it beyond its type.
     */
    public SyncContext() {
    }
}
