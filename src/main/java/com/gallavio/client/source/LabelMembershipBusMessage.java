package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Carries a change of a label membership table over the bus. Either the tuple or the key may be
 * absent; the other is resolved on demand.
 */
public class LabelMembershipBusMessage extends TableBusMessage {

    /**
     * The action is one of the inherited ACTION_ constants. The proxy passes a tuple for inserts
     * and updates, and only a key for deletes.
     */
    public LabelMembershipBusMessage(Table table, int action, Tuple tuple, Object key) {
        super(table, action, tuple, key);
    }
}
