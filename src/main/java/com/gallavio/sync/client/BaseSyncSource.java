package com.gallavio.sync.client;

import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The base of the sync sources. A session runs as follows:
 * <ol>
 * <li>beginSync(mode, resume) asks the subclass, through the init methods, for the local
 *     changes to send: initAllItems for a full send (modes 201 and 203), initNewItems,
 *     initUpdItems and initDelItems for the changes (modes 200 and 202). Each init method sets
 *     the matching enumeration (allItems, newItems, updItems, delItems) to the keys (String) of
 *     the items;</li>
 * <li>the manager reads them with getNextItem, getNextNewItem, getNextUpdatedItem and
 *     getNextDeletedItem, which pass every key to getItemContent, and reports the outcome with
 *     setItemsStatus;</li>
 * <li>the changes received from the server go to addItem, updateItem and deleteItem, which
 *     return 0 on success;</li>
 * <li>endSync closes the session.</li>
 * </ol>
 */
public abstract class BaseSyncSource implements SyncSource {

    protected SourceConfig config;

    /** Keys of the items to send in the current session, set by the init methods */
    protected Enumeration allItems = null;
    protected Enumeration newItems = null;
    protected Enumeration updItems = null;
    protected Enumeration delItems = null;

    private BasicSyncListener listener = null;

    public BaseSyncSource(SourceConfig config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public String getSourceUri() {
        return config.getRemoteUri();
    }

    public SourceConfig getConfig() {
        return config;
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public int getSyncMode() {
        return config.getSyncMode();
    }

    public void setListener(BasicSyncListener listener) {
        this.listener = listener;
    }

    public BasicSyncListener getListener() {
        return listener;
    }

    /**
     * Starts a session in the given mode and collects the local changes to send.
     *
     * @param resume true if the session continues an interrupted one
     */
    public void beginSync(int syncMode, boolean resume) throws SyncException {
        // Cleared first, so that keys left over from an earlier session are never sent in this
        // one.
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
        // Each init method fills only its own enumeration, so a mode uses either allItems or the
        // three change groups, never both.
        switch (syncMode) {
            case 200:
            case 202:
                // New, updated and deleted keys are collected in this order.
                initNewItems();
                initUpdItems();
                initDelItems();
                break;
            case 201:
            case 203:
                initAllItems();
                break;
            // Modes 204 and 205 and any unknown mode leave every enumeration null, so the getNext
            // methods return null at once.
            default:
                // Nothing is sent in the modes from the server
                break;
        }
    }

    public SyncItem getNextItem() throws SyncException {
        // A full send presents every item as new ('N').
        return nextItem(allItems, 'N');
    }

    public SyncItem getNextNewItem() throws SyncException {
        return nextItem(newItems, 'N');
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return nextItem(updItems, 'U');
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        return nextItem(delItems, 'D');
    }

    /**
     * @return the next item with its content, null when there are no more. An item whose content
     * cannot be read is skipped.
     */
    private SyncItem nextItem(Enumeration keys, char state) throws SyncException {
        // A null enumeration, meaning the group was not collected, reads as empty.
        while (keys != null && keys.hasMoreElements()) {
            // Keys must be Strings, otherwise this cast throws ClassCastException.
            String key = (String) keys.nextElement();
            SyncItem item = getItemContent(new SyncItem(key, config.getType(), state, null));
            // A skipped item does not end the loop, so null is returned only once the keys are
            // exhausted.
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Receives the outcome of the items sent to the server. This base ignores it.
     *
     * @param itemsStatus ItemStatus objects (SapiItemStatus for the SAPI sessions)
     */
    public void setItemsStatus(Vector<ItemStatus> itemsStatus) throws SyncException {
    }

    /**
     * Ends the session.
     */
    public void endSync() throws SyncException {
        // Drops the enumerations, so getNext calls after the session return null.
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
    }

    /**
     * Nothing to stop in this base; sources with work to interrupt override it.
     */
    public void cancel() {
    }

    /**
     * Stores an item received from the server and sets its key to the new local key.
     *
     * @return 0 on success
     */
    public abstract int addItem(SyncItem item) throws SyncException;

    /**
     * Stores the changes of an item received from the server; its key is the local key.
     *
     * @return 0 on success
     */
    public abstract int updateItem(SyncItem item) throws SyncException;

    /**
     * Removes the local item that the server deleted.
     *
     * @return 0 on success
     */
    public abstract int deleteItem(String key) throws SyncException;

    protected abstract void initAllItems() throws SyncException;

    protected abstract void initNewItems() throws SyncException;

    protected abstract void initUpdItems() throws SyncException;

    protected abstract void initDelItems() throws SyncException;

    /**
     * @param item an item with the local key and state of the item to send
     * @return the item to send with all its data (for SAPI sessions a SapiSyncItem carrying its
     * guid when the server knows it), or null to skip it
     */
    protected abstract SyncItem getItemContent(SyncItem item) throws SyncException;
}
