package com.gallavio.android.source.media;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Upgrades the metadata of a media source, fixing local item paths and
 * last modified dates.
 */
public class NebbioloUpgrader {

    private static final String TAG_LOG = NebbioloUpgrader.class.getSimpleName();

    private SourcePlugin sourcePlugin;

    public NebbioloUpgrader(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public void upgrade() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Upgrading source " + sourcePlugin.getTag());
        }
        if (sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin source = (MediaSourcePlugin)sourcePlugin;
            fixLocalItemsPath(source);
            fixItemsLastModifiedDate(source);
        }
    }

    /**
     * Scans the directories of the source and, for each file whose name and
     * size match a metadata item with a different local path, updates the
     * local path of that item.
     * @param source
     */
    private void fixLocalItemsPath(MediaSourcePlugin source) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing local items path for source " + source.getTag());
        }
        Table metadata = source.getMetadataTable();

        // These lookups run before the try block, so an exception from them is not logged here: it
        // leaves fixLocalItemsPath and upgrade, and the date pass is then skipped.
        final int metadataNameIdx = metadata.getColIndexOrThrow("name");
        final int metadataSizeIdx = metadata.getColIndexOrThrow("size");
        final int metadataLocalPathIdx = metadata.getColIndexOrThrow("item_path");

        Vector<String> directoriesToScan = source.getDirectoriesToScan();
        try {
            metadata.open();
            // Updates from every directory pile up here and are written together; an exception
            // anywhere in the scan jumps to the catch, so none of the queued updates is written.
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            for (String directoryPath : directoriesToScan) {
                File directory = new File(directoryPath);
                // An entry that is not a directory is skipped and the scan goes on with the
                // remaining directories.
                if (!directory.isDirectory()) {
                    Log.error(TAG_LOG, directory + " is not a directory");
                    continue;
                }

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Fixing local items path from directory: " + directoryPath);
                }

                // listFiles() returns null if the directory cannot be read; it is then skipped too.
                File[] files = directory.listFiles();
                if (files == null) {
                    continue;
                }
                // Only the entries directly inside each directory are visited; nothing here
                // descends into subdirectories.
                for (File file : files) {
                    fixLocalItemPath(file, metadata,
                            operations, metadataNameIdx,
                            metadataSizeIdx, metadataLocalPathIdx);
                }
            }
            if(!operations.isEmpty()) {
                metadata.bulkOperations(operations);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to fix local items path", ex);
        } finally {
            // Closing in finally runs on success and on failure alike; an exception from close is
            // dropped without being logged.
            try {
                metadata.close();
            } catch (Exception ignored) { }
        }
    }

    private void fixLocalItemPath(File file, Table metadata,
            Vector<Table.BulkOperation> ops,
            final int metadataNameIdx,
            final int metadataSizeIdx,
            final int metadataLocalPathIdx) throws Exception {
        QueryResult qr = null;
        try {
            QueryFilter filter = metadata.createQueryFilter();

            filter.setValueFilter(metadataNameIdx, true, 0, file.getName());
            filter.setValueFilter(metadataSizeIdx, true, 0, file.length());
            filter.setValueFilter(metadataLocalPathIdx, true, 1, "file://" + file.getPath());
            qr = metadata.query(filter);

            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Found local item with wrong metadata " + file.getPath());
                }

                // Update the local path
                Tuple updated = metadata.createNewRow(item.getKey());
                updated.setField(metadataLocalPathIdx, "file://" + file.getPath());

                Table.BulkOperation operation = metadata.new BulkOperation(1, updated);
                ops.add(operation);
            }
        } finally {
            if (qr != null) {
                qr.close();
            }
        }
    }

    private void fixItemsLastModifiedDate(MediaSourcePlugin source) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing items last modified date for source " + source.getTag());
        }
        Table metadata = source.getMetadataTable();

        // To query all items with localpath
        QueryResult qr = null;
        try {
            metadata.open();
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

            StringBuffer selection = new StringBuffer();
            selection.append("item_path");
            selection.append(" LIKE 'file://%'");

            qr = metadata.query(null, null, selection.toString(),
                    null, null, null, null, null, null, true);
            if (qr != null) {
                while(qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    fixItemLastModifiedDate(item, metadata, operations);
                }
            }
            if(!operations.isEmpty()) {
                metadata.bulkOperations(operations);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to upgrade metadata", ex);
        } finally {
            // The table close is wrapped so that a failure there is ignored and the query result
            // is still closed afterwards.
            try {
                metadata.close();
            } catch (Exception ignored) { }
            if (qr != null) {
                qr.close();
            }
        }
    }

    private static final String FILE_URI_PREFIX = "file://";

    private void fixItemLastModifiedDate(Tuple item, Table metadata,
            Vector<Table.BulkOperation> ops) throws Exception {

        int localPathIdx = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringFieldOrNullIfUndefined(localPathIdx);
        itemPath = itemPath.substring(FILE_URI_PREFIX.length());
        File file = new File(itemPath);
        if (file.exists()) {
            int lastModIdx = item.getColIndexOrThrow("last_modified");
            int sizeIdx = item.getColIndexOrThrow("size");

            long localLastMod = file.lastModified();
            long localSize = file.length();
            long metaLastMod = item.getLongField(lastModIdx);
            long metaSize = item.getLongField(sizeIdx);

            // Update last modified date only if file hasn't been changed
            if (localLastMod != metaLastMod && localSize == metaSize) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Updating last modified date for item: " + itemPath);
                }

                // Update item's last modified date
                Tuple updated = metadata.createNewRow(item.getKey());
                updated.setField(lastModIdx, localLastMod);

                Table.BulkOperation operation = metadata.new BulkOperation(1, updated);
                ops.add(operation);
            }
        }
    }

}
