package com.gallavio.sync.client;

import com.gallavio.sync.ItemStatus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tells a TrackableSyncSource which of its local items changed since the last sync. Its methods
 * throw only unchecked exceptions.
 */
public interface ChangesTracker {

    /**
     * Starts a tracking session: collects the changes for the given sync mode.
     *
     * @param resume true if the session continues an interrupted one
     */
    public void begin(int syncMode, boolean resume);

    /**
     * @return the keys (String) of all the local items
     */
    public Enumeration getAllItemsKeys();

    /**
     * @return the keys (String) of the items added since the last sync
     */
    public Enumeration getNewItems();

    /**
     * The number of keys getNewItems gives for the current session.
     */
    public int getNewItemsCount();

    /**
     * @return the keys (String) of the items changed since the last sync
     */
    public Enumeration getUpdatedItems();

    /**
     * @return the keys (String) of the items deleted since the last sync
     */
    public Enumeration getDeletedItems();

    /**
     * Records the outcome of the items sent in this session, so that the ones the server took
     * (status 200) are no longer reported as changed.
     */
    public void setItemsStatus(Vector<ItemStatus> itemsStatus);

    /**
     * @return true if there are local changes to send
     */
    public boolean hasChanges();

    /**
     * Ends the tracking session.
     */
    public void end();
}
