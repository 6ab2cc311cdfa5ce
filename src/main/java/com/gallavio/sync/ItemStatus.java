package com.gallavio.sync;

/**
 * The outcome of sending one item to the server: its local key and a status code, 200 when the
 * server took the item and 500 when it did not.
 */
public class ItemStatus {

    /**
     * The local key, so that a tracker can tell which of its items the status belongs to.
     */
    private final String key;
    private final int status;

    public ItemStatus(String key, int status) {
        this.key = key;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }
}
