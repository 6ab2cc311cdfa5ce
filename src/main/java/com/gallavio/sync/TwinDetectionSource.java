package com.gallavio.sync;

/**
 * A source that can tell whether an incoming item is already stored locally under another key.
 */
public interface TwinDetectionSource {

    /**
     * @return the local item that is the same as the given incoming one, or null if there is none
     */
    public SyncItem findTwin(SyncItem item);
}
