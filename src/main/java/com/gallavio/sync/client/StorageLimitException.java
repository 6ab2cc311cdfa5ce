package com.gallavio.sync.client;

/**
 * Thrown when storing an item would take the local storage above its allowed limit.
 */
public class StorageLimitException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike SyncException, so every caller of check must handle it.
     */
    public StorageLimitException(String msg) {
        super(msg);
    }
}
