/*
 * Bridges table observer callbacks to the event bus. Each insert, update, delete and reset of the
 * observed table becomes a FoldersBusMessage sent through BusService, while a drop is only logged.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * Posts messages with changes to the events bus. Appears as a table observer.
 *
 */
public class FoldersBusProxy implements TableObserver {

    private static final String TAG_LOG = FoldersBusProxy.class.getSimpleName();

    private Table table;
    
    public FoldersBusProxy(Table table) {
        this.table = table;
    }

    /**
     * Tuple inserted event
     */
    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        // Inserted and updated messages carry the tuple and leave the key to be derived from it on
        // demand.
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_INSERTED, tuple, null);
        BusService.sendMessage(msg);
    }

    /**
     * Tuple updated event
     */
    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_UPDATED, tuple, null);
        BusService.sendMessage(msg);
    }

    /**
     * Tuple deleted event
     */
    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // Only the key is known after a delete, so the message carries no tuple.
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_DELETED, null, key);
        BusService.sendMessage(msg);
    }

    /**
     * Table reset event
     */
    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        // A reset concerns the whole table, so neither a tuple nor a key is set.
        BusMessage msg = new FoldersBusMessage(table, FoldersBusMessage.ACTION_RESET, null, null);
        BusService.sendMessage(msg);
    }

    /**
     * Table dropped event
     */
    public void tableDropped() {
        // No message is sent here, so bus listeners are not told that the table was dropped.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
    }




}
