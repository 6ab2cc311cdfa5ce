/*
 * Filters metadata bus messages down to those for one table and one source plugin, and turns each
 * matching message into a call on a single TableEventListener. Inserts become itemAdded. Updates
 * become itemUpdated or itemRemoved, depending on the tuple's deleted column. Deletes become
 * itemRemoved, with the id taken from the message key. Reset becomes tableReset. With no listener
 * set, matching messages are only logged.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Handles the events related to a specific metadata table issued by a specific
 * source.
 * When a message arrives, it delivers it to the listener registered.
 *
 * Only one listener can be registered at a time.
 *
 */
public class MetadataTableEventHandler implements BusMessageHandler {

    private static final String TAG_LOG = MetadataTableEventHandler.class.getSimpleName();
    /**
     * Each setListener call replaces this; while it is null, events are logged and dropped.
     */
    private TableEventListener listener;
    private Table table;
    private SourcePlugin source;

    public MetadataTableEventHandler(Table table, SourcePlugin source) {
        this.table = table;
        this.source = source;
    }

    public void setListener(TableEventListener listener) {
        this.listener = listener;
    }

    /**
     * Messages of any other type are ignored. Source and table are compared with !=, so an equal
     * but distinct instance does not match.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof MetadataBusMessage) {

            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;
            
            // Only message from the source we are interested in are treated
            if (metadataMessage.getSource() != source) {
                return;
            }
            // Only message related to the table to check are treated
            if (metadataMessage.getTable() != table) {
                return;
            }


            // Actions: 0 added, 1 updated, 2 removed, 3 reset
            if (metadataMessage.getAction() == MetadataBusMessage.ACTION_INSERTED ||
                metadataMessage.getAction() == MetadataBusMessage.ACTION_UPDATED) {

                Tuple item = metadataMessage.getTuple();
                // The id is read before the action is split further, because an update with a
                // non-zero deleted value needs it for itemRemoved.
                Long id = item.getLongField(table.getColIndexOrThrow("id"));
                // Items with an undefined deleted field are assumed to be undeleted
                Long deleted;
                if (item.isUndefined(table.getColIndexOrThrow("deleted"))) {
                    deleted = new Long(0);
                } else {
                    deleted = item.getLongField(table.getColIndexOrThrow("deleted"));
                }

                if (metadataMessage.getAction() == MetadataBusMessage.ACTION_INSERTED) {

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item added");
                    }
                    if (listener != null) {
                        listener.itemAdded(item);
                    }

                } else if (metadataMessage.getAction() == MetadataBusMessage.ACTION_UPDATED) {

                    // An update whose deleted value is non-zero is reported as a removal: deleted
                    // = 1 gives itemRemoved(id), not itemUpdated. Inserts are reported as added
                    // whatever their deleted value.
                    if (deleted.longValue() == 0) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item updated");
                        }
                        if (listener != null) {
                            listener.itemUpdated(item);
                        }
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item removed");
                        }
                        if (listener != null) {
                            listener.itemRemoved(id);
                        }

                    }
                }

            } else if (metadataMessage.getAction() == MetadataBusMessage.ACTION_DELETED) {
                
                Long id;
                Object key = metadataMessage.getKey();
                // Delete messages carry only a key, which may be a Long or a decimal String ("42"
                // becomes 42). Any other key type is logged as an error, and no event is sent.
                if (key instanceof Long) {
                    id = (Long)key;
                } else if (key instanceof String) {
                    id = new Long(Long.parseLong((String)key));
                } else {
                    Log.error(TAG_LOG, "Unknown key type " + key);
                    id = null;
                }
                if (id != null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item removed");
                    }
                    if (listener != null) {
                        listener.itemRemoved(id);
                    }
                }

            } else if (metadataMessage.getAction() == MetadataBusMessage.ACTION_RESET) {
                
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Items resetted");
                }
                // A reset carries no tuple or key, so the listener gets tableReset with no item
                // data.
                if (listener != null) {
                    listener.tableReset();
                }
            }
        }
    }

    /**
     * Returning false tells the bus not to dispatch this handler on a separate thread.
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    

}
