/*
 * Translates folder-table bus messages into calls on a single TableEventListener: inserts become
 * itemAdded, updates become itemUpdated or itemRemoved depending on the row's deleted column,
 * deletions become itemRemoved with the row id, and a reset becomes tableReset. Messages of any
 * other type are ignored, and when no listener is set every message is dropped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Extracts messages regarding the folders table and calls the corresponding
 * listener methods
 */
public class FoldersTableEventHandler implements BusMessageHandler {

    private TableEventListener listener;
    
    public void setListener(TableEventListener listener) {
        this.listener = listener;
    }

    public FoldersTableEventHandler() {
    }

    public void receiveMessage(BusMessage message) {
        if(message instanceof FoldersBusMessage) {
            FoldersBusMessage foldersBusMessage = (FoldersBusMessage)message;
            // Actions: 0 = add, 1 = update, 2 = delete, 3 = delete all
            if(foldersBusMessage.getAction() == FoldersBusMessage.ACTION_INSERTED || 
                    foldersBusMessage.getAction() == FoldersBusMessage.ACTION_UPDATED) {
                Tuple item = foldersBusMessage.getTuple();
                if(foldersBusMessage.getAction() == FoldersBusMessage.ACTION_INSERTED) {
                    if(listener != null) {
                        listener.itemAdded(item);
                    }
                } else if(foldersBusMessage.getAction() == FoldersBusMessage.ACTION_UPDATED) {
                    // If after an update the folder has been marked as deleted,
                    // we need to remove it from the table.
                    Long deleted = null;
                    // A row whose deleted column is undefined counts as not deleted (0); any
                    // nonzero value turns the update into a removal of the row's _id, so a folder
                    // marked deleted disappears from the listener's table.
                    if(!item.isUndefined(item.getColIndexOrThrow("deleted"))) {
                        deleted = item.getLongField(item.getColIndexOrThrow("deleted"));
                    } else {
                        deleted = new Long(0);
                    }
                    if (deleted.longValue() == 0) {
                        if (listener != null) {
                            listener.itemUpdated(item);
                        }
                    } else {
                        Long id = item.getLongField(item.getColIndexOrThrow("_id"));
                        if(listener != null) {
                            listener.itemRemoved(id);
                        }
                    }
                }
            } else if(foldersBusMessage.getAction() == FoldersBusMessage.ACTION_DELETED) {
                Long id = null;
                // The key may arrive as a Long or as a decimal string, e.g. "42" becomes 42; a
                // non-numeric string makes Long.parseLong throw, and any other key type leaves id
                // null so nothing is removed.
                Object key = foldersBusMessage.getKey();
                if(key instanceof Long) {
                    id = (Long) key;
                } else if(key instanceof String) {
                    id =  new Long(Long.parseLong((String)key));
                }
                if(id != null) {
                    if(listener != null) {
                        listener.itemRemoved(id);
                    }
                }
            } else if(foldersBusMessage.getAction() == FoldersBusMessage.ACTION_RESET) {
                if(listener != null) {
                    listener.tableReset();
                }
            }
        }
    }

    /**
     * Returns false on every call, so this handler does not ask to run on its own thread.
     */
    public boolean runOnSeparateThread() {
        return false;
    }
}
