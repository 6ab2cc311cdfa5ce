/*
 * Turns each observer callback of one label membership table into a LabelMembershipBusMessage sent
 * through BusService. Insertions and updates carry the tuple and a null key, deletions carry only
 * the key, and a reset carries neither. The only state is the table reference set at construction,
 * which every message names. Each callback logs at trace level first, guarded so nothing is logged
 * when trace is off.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Observes the label membership table of a source and posts each change on the bus as a
 * {@link LabelMembershipBusMessage}.
 */
public class LabelMembershipBusProxy implements TableObserver {

    private static final String TAG_LOG = LabelMembershipBusProxy.class.getSimpleName();

    /**
     * Set once by the constructor and put into every message as its table.
     */
    private Table table;

    public LabelMembershipBusProxy(SourcePlugin source, Table membershipTable) {
        this.table = membershipTable;
    }

    public void tupleInserted(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple inserted");
        }
        BusService.sendMessage(new LabelMembershipBusMessage(table, LabelMembershipBusMessage.ACTION_INSERTED, tuple, null));
    }

    public void tupleUpdated(Tuple tuple) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple updated");
        }
        BusService.sendMessage(new LabelMembershipBusMessage(table, LabelMembershipBusMessage.ACTION_UPDATED, tuple, null));
    }

    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Tuple deleted");
        }
        // The observer gets only the key of a deleted row, so the message has that key and a null
        // tuple.
        BusService.sendMessage(new LabelMembershipBusMessage(table, LabelMembershipBusMessage.ACTION_DELETED, null, key));
    }

    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        // A reset names no single row, so both tuple and key are null.
        BusService.sendMessage(new LabelMembershipBusMessage(table, LabelMembershipBusMessage.ACTION_RESET, null, null));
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
