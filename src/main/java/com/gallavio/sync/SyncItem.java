package com.gallavio.sync;

/**
 * An item exchanged in a sync session. The key is the local key of the item; the state tells
 * what happened to it: 'N' new, 'U' updated, 'D' deleted. The parent key is not kept: the SAPI
 * items carry their folder in their own data.
 */
public class SyncItem {

    private String key;
    private final String type;
    private final char state;

    /**
     * parent is accepted for the callers' sake and dropped.
     */
    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
    }

    public String getKey() {
        return key;
    }

    /**
     * Settable because addItem replaces the received key with the new local key.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the mime type of the item
     */
    public String getType() {
        return type;
    }

    public char getState() {
        return state;
    }
}
