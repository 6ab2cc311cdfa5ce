/*
 * Carries one change to a table over the event bus: the table, an ACTION_* code, and the changed
 * tuple, its key, or neither. Whichever of tuple and key was not supplied is filled in on first
 * request and then kept. The key is read from the tuple, and the tuple is loaded from the table by
 * key.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

public class FoldersBusMessage extends BusMessage {

    public static final int ACTION_INSERTED = 0;
    public static final int ACTION_UPDATED = 1;
    public static final int ACTION_DELETED = 2;
    public static final int ACTION_RESET = 3;

    private static final String TAG_LOG = FoldersBusMessage.class.getSimpleName();

    private Table table;
    private int action;
    private Tuple tuple;
    private Object key;

    public FoldersBusMessage(Table table, int action, Tuple inTuple, Object key) {
        this.table = table;
        this.action = action;
        this.tuple = inTuple;
        this.key = key;
    }

    public int getAction() {
        return action;
    }

    public Table getTable() {
        return table;
    }

    public Object getKey() {
        if (key == null) {
            key = tuple.getKey();
        }
        return key;
    }

    public Tuple getTuple() {
        // If no row matches the key, which can happen for a deleted row, tuple stays null and
        // every later call queries the table again.
        if (tuple == null) {
            try {
                table.open();
                QueryFilter f = table.createQueryFilter(key);
                QueryResult result = table.query(f);
                // The result is not closed here.
                if (result.hasMoreElements()) {
                    tuple = result.nextElement();
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", e);
            } finally {
                try {
                    table.close();
                } catch (IOException e) {}
            }
        }
        return tuple;
    }


}
