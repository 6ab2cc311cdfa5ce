package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

/**
 * Carries a change of a table over the bus (MetadataBusMessage, LabelMembershipBusMessage). Either
 * the tuple or the key may be absent; the other is resolved on demand.
 */
abstract class TableBusMessage extends BusMessage {

    public static final int ACTION_INSERTED = 0;
    public static final int ACTION_UPDATED = 1;
    public static final int ACTION_DELETED = 2;
    public static final int ACTION_RESET = 3;

    private static final String TAG_LOG = TableBusMessage.class.getSimpleName();

    final Table table;
    private int action;
    private Tuple tuple;
    private Object key;

    TableBusMessage(Table table, int action, Tuple tuple, Object key) {
        this.table = table;
        this.action = action;
        this.tuple = tuple;
        this.key = key;
    }

    public int getAction() {
        return action;
    }

    /**
     * Falls back to the tuple key; null for a reset message.
     */
    public Object getKey() {
        if (key == null && tuple != null) {
            // Cached, so later calls return the same key.
            key = tuple.getKey();
        }
        return key;
    }

    /**
     * Loads the row by key when the message carried only the key. Returns null if the row no
     * longer exists.
     */
    public Tuple getTuple() {
        // The row is read when asked, not when the event happened, so it shows the current state
        // of the row.
        if (tuple == null && key != null) {
            QueryResult result = null;
            try {
                table.open();
                QueryFilter f = table.createQueryFilter(key);
                result = table.query(f);
                // If the row is gone the tuple stays null and the next call queries again.
                if (result.hasMoreElements()) {
                    tuple = result.nextElement();
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", e);
            } finally {
                if (result != null) {
                    result.close();
                }
                try {
                    // The table is opened only for this query and always closed.
                    table.close();
                } catch (IOException e) {}
            }
        }
        return tuple;
    }
}
