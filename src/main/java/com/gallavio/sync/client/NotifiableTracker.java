package com.gallavio.sync.client;

/**
 * A tracker that is told when the local data may have changed (e.g. by a content observer), so
 * that it checks for changes only then.
 */
public interface NotifiableTracker extends ChangesTracker {

    /**
     * Starts taking the change notifications into account.
     */
    public void enableNotifications();

    /**
     * @param force true to check the items even if no change was notified
     * @return true if there are local changes to send
     */
    public boolean hasChanges(boolean force);

    /**
     * Notifies that the local data changed.
     */
    public void changed();
}
