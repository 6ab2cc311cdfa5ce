/*
 * Feeds BaseSyncSource its outgoing keys from a ChangesTracker: beginSync starts a tracking
 * session, the init methods take the tracker's enumerations, setItemsStatus passes the server's
 * outcome back to it, and endSync closes it.
 */
package com.gallavio.sync.client;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;

import java.util.Vector;

/**
 * A sync source whose local changes come from a ChangesTracker. Subclasses still store the
 * incoming items (addItem, updateItem, deleteItem) and give the content of the outgoing ones
 * (getItemContent).
 */
public abstract class TrackableSyncSource extends BaseSyncSource {

    /**
     * Must not be null, since every session method calls it without a check.
     */
    protected ChangesTracker tracker;

    public TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
    }

    public ChangesTracker getTracker() {
        return tracker;
    }

    /**
     * The tracker must begin first because the base beginSync calls the init methods below, which
     * read its key lists; in the other modes a tracking session is still opened though nothing is
     * read.
     */
    public void beginSync(int syncMode, boolean resume) throws SyncException {
        tracker.begin(syncMode, resume);
        super.beginSync(syncMode, resume);
    }

    protected void initAllItems() throws SyncException {
        allItems = tracker.getAllItemsKeys();
    }

    protected void initNewItems() throws SyncException {
        newItems = tracker.getNewItems();
    }

    protected void initUpdItems() throws SyncException {
        updItems = tracker.getUpdatedItems();
    }

    protected void initDelItems() throws SyncException {
        delItems = tracker.getDeletedItems();
    }

    public void setItemsStatus(Vector<ItemStatus> itemsStatus) throws SyncException {
        tracker.setItemsStatus(itemsStatus);
    }

    public void endSync() throws SyncException {
        super.endSync();
        tracker.end();
    }
}
