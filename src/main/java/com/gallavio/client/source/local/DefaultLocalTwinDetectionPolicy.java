package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Default implementation for the LocalTwinDetectionPolicy interface.
 *
 * Use filename and file size to detect twins, so twins are two different files
 * with the same size having the same name.
 */
public class DefaultLocalTwinDetectionPolicy implements LocalTwinDetectionPolicy {

    private static final String TAG_LOG = DefaultLocalTwinDetectionPolicy.class.getSimpleName();
    
    /**
     * Search for a twin item for the given file.
     *
     * @param file the file to test
     * @param metadataTable the table where to search for the twin item
     * @return the twin item if found, null otherwise
     */
    @Override
    public Tuple findTwinForFile(File file, Table metadataTable) {
        
        // The match needs both name and length, for example "a.jpg" with 2048 bytes; a renamed
        // file or one that changed size is not a twin.
        Tuple twinItem = MediaMetadataUtils.findItemWithValues(new String[]{"name",
                "size"}, new Object[]{file.getName(), file.length()}, metadataTable);

        if (twinItem == null) {
            return null;
        }

        // A match that is already a local item belongs to another file on the device, so it is
        // rejected and that row is never reassigned to this file.
        if (MediaMetadataUtils.isLocalItem(twinItem)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found twin item but refers to another file");
            }
            twinItem = null;
        }

        return twinItem;
    }
}
