/*
 * Turns each observer callback of one metadata table into a MetadataBusMessage sent through
 * BusService. Every message names both the table and the source given at construction. Insertions
 * and updates carry the tuple and a null key, deletions carry only the key, and a reset carries
 * neither. Each callback logs at trace level first, guarded so nothing is logged when trace is
 * off.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Observes a metadata table of a source and posts each change on the bus as a
 * {@link MetadataBusMessage}.
 */
public class MetadataBusProxy implements TableObserver {

    private static final String TAG_LOG = MetadataBusProxy.class.getSimpleName();

    private Table table;
    /**
     * Put into every message so receivers can tell which source's table changed.
     */
    private SourcePlugin source;

    public MetadataBusProxy(Table table, SourcePlugin source) {
        this.table = table;
        this.source = source;
    }

    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        BusService.sendMessage(new MetadataBusMessage(table, source, MetadataBusMessage.ACTION_INSERTED, tuple, null));
    }

    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        BusService.sendMessage(new MetadataBusMessage(table, source, MetadataBusMessage.ACTION_UPDATED, tuple, null));
    }

    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // The observer gets only the key of a deleted row, so the message has that key and a null
        // tuple.
        BusService.sendMessage(new MetadataBusMessage(table, source, MetadataBusMessage.ACTION_DELETED, null, key));
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        // A reset names no single row, so both tuple and key are null.
        BusService.sendMessage(new MetadataBusMessage(table, source, MetadataBusMessage.ACTION_RESET, null, null));
    }

    /**
     * A drop is only logged; unlike the other callbacks it sends no message.
     */
    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
    }
}
