package com.gallavio.client.controller;

import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import java.util.Vector;

/**
 * Shares items with an external service: the items that are only on the device are uploaded
 * first, then the service is asked to export them all.
 */
public class UploadAndShareTrigger extends UploadAndNotifyTrigger {

    private final ExternalServiceHandler serviceHandler;

    public UploadAndShareTrigger(Controller controller, ExternalServiceHandler serviceHandler) {
        super(controller);
        this.serviceHandler = serviceHandler;
    }

    /**
     * @param retries more than 0 to retry the export after network errors
     */
    public void start(final Vector<Long> itemsIds, final Service service, final Album album,
            final Vector<String> itemAttributes, final String privacy, final Vector recipients,
            final int retries, SourcePlugin sourcePlugin) {
        start(new ActionToPerformAfterUpload(sourcePlugin, itemsIds) {
            protected void commit() {
                // The uploads gave the items their server ids; items deleted meanwhile are left out
                Vector<Long> ids = new Vector<Long>();
                Vector<String> guids = new Vector<String>();
                // ids and guids are filled together, so the same index refers to the same item.
                for (Long itemId : itemsIds) {
                    Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
                    // Items deleted since the trigger started are skipped. If all were deleted,
                    // the service receives empty vectors.
                    if (item != null) {
                        ids.addElement(itemId);
                        guids.addElement(MediaMetadataUtils.getItemStringValue("guid", item));
                    }
                }
                // The retry count is reduced to a flag: any value above 0 enables retrying, and
                // the number itself is not passed on.
                serviceHandler.sendToService(ids, guids, service, album,
                        itemAttributes, privacy, recipients, retries > 0, sourcePlugin, null);
            }
        });
    }
}
