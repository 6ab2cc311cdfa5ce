package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Carries a change of a source's metadata (or excluded metadata) table over the bus. Either the
 * tuple or the key may be absent; the other is resolved on demand.
 */
public class MetadataBusMessage extends TableBusMessage {

    private SourcePlugin source;

    public MetadataBusMessage(Table table, SourcePlugin source, int action, Tuple tuple, Object key) {
        super(table, action, tuple, key);
        this.source = source;
    }

    /**
     * The table this change came from; listeners tell the metadata table from the excluded one by
     * it.
     */
    public Table getTable() {
        return table;
    }

    public SourcePlugin getSource() {
        return source;
    }
}
