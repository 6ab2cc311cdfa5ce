package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * A table event handler specific for tracking changes in the LabelMembership 
 * table.
 * A bus message is sent on the bus every time a change in the LabelMembership table
 * occurs. This event handler listens for those bus messages.
 */
public class LabelMembershipTableEventHandler implements BusMessageHandler {
    
    private TableEventListener listener;
    
    public void setListener(TableEventListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies this listener of an event.
     *
     * @param message The event that happened
     */
    public void receiveMessage(BusMessage message) {
        if(message instanceof LabelMembershipBusMessage) {
            LabelMembershipBusMessage labelMembershipBusMessage = (LabelMembershipBusMessage)message;
            // Actions: 0 added, 1 updated, 2 removed, 3 table reset
            if(labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_INSERTED ||
               labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_UPDATED) {
                
                Tuple item = labelMembershipBusMessage.getTuple();
                
                if(labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_INSERTED) {
                    if(listener != null) {
                        listener.itemAdded(item);
                    }
                } else if(labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_UPDATED) {
                    Long deleted;
                    if (!item.isUndefined(item.getColIndexOrThrow("deleted"))) {
                        deleted = item.getLongField(item.getColIndexOrThrow("deleted"));
                    } else {
                        deleted = new Long(0);
                    }
                    
                    if (deleted.longValue() == 0 ) {
                        if(listener != null) {
                            listener.itemUpdated(item);
                        }
                    } else {
                        Long id = item.getLongField(item.getColIndexOrThrow("_id"));
                        if(listener != null) {
                            listener.itemRemoved(id);
                        }
                    }
                }
            } else if(labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_DELETED) {
                Object key = null;
                key = labelMembershipBusMessage.getKey();
                Long id = null;
                if (key instanceof Long) {
                    id = (Long)key;
                } else if (key instanceof String) {
                    id = new Long(Long.parseLong((String)key));
                }
                if (id != null && listener != null) {
                    listener.itemRemoved(id);
                }
            } else if (labelMembershipBusMessage.getAction() == LabelMembershipBusMessage.ACTION_RESET) {
                // When the table is cleared entirely there is no way to understand what items
                // have been removed. It is simpler to just notify the listeners so that
                // they can handles it. 
                if(listener != null) {
                    listener.tableReset();
                }                
            }
        }
        
    }

    /**
     *
     * @return false
     */
    public boolean runOnSeparateThread() {
        return false;
    }

}
