package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

import java.util.HashMap;

public class ItemUploadStatusManager {

    /**
     * Each status maps to one shared handler instance. Its tables and source are overwritten on
     * every call, so calls with different tables must not overlap.
     */
    private final HashMap<Long, ItemUploadStatusHandler> handlers = 
            new HashMap<Long, ItemUploadStatusHandler>();

    public ItemUploadStatusManager() {
        // Register a handler for each upload status that needs special handling:
        // 5 = illicit, 7 = infected
        handlers.put(5L, new ItemUploadIllicitStatusHandler());
        handlers.put(7L, new ItemUploadInfectedStatusHandler());
    }        

    public void manageItemUploadStatus(Long itemId, long itemStatus, Table metadata,
            Table excludedMetadata, SyncSource syncSource) {
        // Look for a handler of the specific item status
        ItemUploadStatusHandler uploadStatusHandler = handlers.get(itemStatus);
        if (uploadStatusHandler != null) {
            // An handler has been found for the given status, set the basic handler parameters
            // and pass to it the upload status
            uploadStatusHandler.setMetadata(metadata);
            uploadStatusHandler.setExcludedMetadata(excludedMetadata);
            uploadStatusHandler.setSyncSource(syncSource);
            uploadStatusHandler.handleItemUploadStatus(itemId, itemStatus);
        }
    }
}
