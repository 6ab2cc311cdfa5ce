/*
 * Finds metadata rows whose item is a local file that no longer exists on disk, and removes them
 * from the table they came from. It scans rows chosen by a filter on the deleted column. If a
 * missing item was synchronized, it is restored to its remote state; otherwise its row is removed
 * by key. Items with any other path form are left alone.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

public class MediaMetadataIntegrityChecker {

    private static final String TAG_LOG = MediaMetadataIntegrityChecker.class.getSimpleName();

    private final MediaMetadata mediaMetadata;

    public MediaMetadataIntegrityChecker(MediaMetadata mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }

    /**
     * Each call opens, scans and closes one table; the two tables are checked independently.
     */
    public void checkMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getMetadataTable());
    }

    public void checkExcludedMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getExcludedMetadataTable());
    }

    /**
     * Errors are logged and the scan stops at the failing row; rows already handled stay changed.
     */
    private void checkItemsIntegrity(Table metadata) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Check items integrity for table: " + metadata.getName());
        }
        QueryResult res = null;
        try {
            metadata.open();
            QueryFilter f = metadata.createQueryFilter();
            // Filter on the deleted column
            f.setValueFilter(metadata.getColIndexOrThrow(MediaMetadata.METADATA_DELETED), true, 0, 0);

            res = metadata.query(f);

            while (res.hasMoreElements()) {
                Tuple item = res.nextElement();
                checkItemIntegrity(item, metadata);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to check items integrity", e);
        } finally {
           try { res.close(); } catch (Exception ex) { }
           try { metadata.close(); } catch (Exception ex) { }
        }
    }

    private void checkItemIntegrity(Tuple item, Table table) throws IOException {
        // An item whose path is null would throw here, which ends the whole scan.
        String itemPath = item.getStringField(item.getColIndexOrThrow(MediaMetadata.METADATA_ITEM_PATH));

        if (itemPath.startsWith(MediaMetadata.FILE_PROTOCOL) || itemPath.startsWith("/")) {
            //File: check if the file exists
            if (itemPath.startsWith(MediaMetadata.FILE_PROTOCOL)) {
                itemPath = itemPath.substring(MediaMetadata.FILE_PROTOCOL.length());
            }

            File file = new File(itemPath);

            if (!file.exists()) {
                if(MediaMetadataUtils.isSynchronized(item)) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The item is synchronized, need a soft delete");
                    }
                    // A synchronized item still has a remote copy, so its row is kept and restored
                    // to the remote state.
                    softDeleteFromTable(item, table);
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The item was not synchronized, need a full delete");
                    }
                    // An item that was never synchronized has no remote copy, so the whole row is
                    // removed.
                    fullDeleteFromTable(item, table);
                }
            }
        }
    }

    private void softDeleteFromTable(Tuple item, Table table) {
        MediaMetadataUtils.restoreItemToRemote(item, table);
    }

    private void fullDeleteFromTable(Tuple item, Table table) {
        MediaMetadataUtils.removeItem(item.getKey(), table);
    }
}
