package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

public class ItemUploadInfectedStatusHandler extends ItemUploadStatusHandler {

    private static final String TAG_LOG = ItemUploadInfectedStatusHandler.class.getSimpleName();

    @Override
    public void handleItemUploadStatus(Long itemId, long uploadStatus) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleItemUploadStatus: " + uploadStatus);
        }

        // Get the item name
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, getMetadata());
        // If the item is missing, only a log line is written. Nothing is removed and no message is
        // sent.
        if (item == null) {
            Log.error(TAG_LOG, "Can't find item with id: " + itemId);
        } else {
            // The name is read before the item is removed, and it may be null if the column is
            // undefined.
            String itemName = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item " + itemName + " is infected. Removing it from digital life");
            }
            // Remove the item from the digital life client table
            MediaMetadataUtils.removeFromDigitalLife(itemId, getMetadata(), getExcludedMetadata());
            // Send a message on the bus to signal that the given item is infected
            InfectedItemMessage message = new InfectedItemMessage(itemName, getSyncSource());
            // Sent after the local removal, so receivers no longer find the item in the tables.
            BusService.sendMessage(message);
        }
    }
}
