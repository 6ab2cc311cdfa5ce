package com.gallavio.client.engine;

/**
 * A child task that could be included in a RefreshTask and that is related
 * to a sync process, so it must implement a method returning the sync type
 * it relates to.
 */
public abstract class RefreshSyncChildTask extends RefreshChildTask {

    /**
     * final means that every sync child task reports that it belongs to a sync, and subclasses
     * cannot change that.
     */
    public final boolean getBelongToSync() {
        return true;
    }
    
    /**
     * Returns the sync type for the task 
     * @return a String instance
     */
    public abstract String getSyncType();
}
