package com.gallavio.sync;

/**
 * An item exchanged in a sync session. The key is the local key of the item; the state tells
 * what happened to it: 'N' new, 'U' updated, 'D' deleted.
 */
public class SyncItem {

    private String key;
    private final String type;
    private final char state;
    private final String parent;

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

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

    public String getParent() {
        return parent;
    }
}
