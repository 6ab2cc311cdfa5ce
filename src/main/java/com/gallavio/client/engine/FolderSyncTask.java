/*
 * Runs one synchronization of the folders source and reports the outcome as a status code plus a
 * separately readable error code. sync() first checks the server capabilities held in the
 * controller's configuration. It then builds a SapiSyncManager through the overridable factory and
 * syncs the folders plugin's source with the stored SyncContext. When that run is the first one to
 * bring down folders, it walks the registered media sources and rewrites the parent folder id of
 * each row in their metadata tables. cancel() forwards to the most recent manager and sets a flag
 * that sync() checks on entry and clears when an attempt finishes.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FolderSyncTask {

    private static final String TAG_LOG = FolderSyncTask.class.getSimpleName();

    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_FAILURE = -1;

    public static final int ERROR_CODE_NONE             = -1;
    public static final int ERROR_CODE_GENERIC          = 1000;
    public static final int ERROR_CODE_NETWORK          = 1001;
    public static final int ERROR_CODE_PAYMENT_REQUIRED = 1002;
    public static final int ERROR_CODE_NOT_SUPPORTED    = 1003;
    public static final int ERROR_CODE_CANCELLED        = 1004;
    public static final int ERROR_CODE_FORBIDDEN        = 1005;

    /**
     * Set by cancel(); when sync() starts with it set, no sync is attempted. It is cleared only by
     * the finally block of a real attempt or by resetFlag(), so a cancel issued before sync()
     * keeps failing later calls until one of those runs.
     */
    private boolean isCancelled = false;
    /**
     * Reset to ERROR_CODE_NONE at the start of each sync() and left at NONE on success, so it
     * describes only the latest call.
     */
    private int lastErrorCode = ERROR_CODE_NONE;
    private SyncContext syncContext;
    /**
     * Replaced by a fresh manager on each attempt that gets past the capability check; cancel()
     * reaches only the latest one and skips it while the field is still null.
     */
    private SapiSyncManager syncManager;

    private final FoldersPlugin foldersPlugin;
    private final Controller controller;

    public FolderSyncTask(FoldersPlugin foldersPlugin, Controller controller) {
        this.foldersPlugin = foldersPlugin;
        this.controller = controller;
    }

    public void cancel() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "cancel");
        }
        if (syncManager != null) {
            syncManager.cancel();
        }
        isCancelled = true;
    }

    public void resetFlag() {
        isCancelled = false;
    }

    /**
     * Returns STATUS_CODE_SUCCESS or STATUS_CODE_FAILURE; callers read the reason for a failure
     * from getLastErrorCode(). Exceptions from the folders sync step are caught and turned into
     * error codes rather than thrown.
     */
    public int sync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sync");
        }
        lastErrorCode = ERROR_CODE_NONE;
        if (isCancelled) {
            lastErrorCode = ERROR_CODE_CANCELLED;
        } else {
            try {
                // A configuration that knows the server API version and reports no FOLDER_SYNC
                // support ends the call here with ERROR_CODE_NOT_SUPPORTED; this return is outside
                // the later try, so the folders plugin config is not saved and the cancel flag is
                // not cleared.
                if (!ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.FOLDER_SYNC)) {
                    Log.info(TAG_LOG, "API version " + controller.getConfiguration().getSapiVersion() +
                            " does not support folder sync, returning not supported error code");
                    lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                    return STATUS_CODE_FAILURE;
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "API version " + controller.getConfiguration().getSapiVersion() +
                            " supports folder sync, proceeding");
                    }
                }
            } catch (UnknownSapiVersionException e) {
                // An unknown API version is not treated as a refusal: the sync is attempted as if
                // the feature were supported.
                Log.debug(TAG_LOG, "configuration does not know the server API version, " +
                        "trying anyway to proceed with folder sync");
            }

            try {
                SyncSource foldersSyncSource = foldersPlugin.getSyncSource();
                SapiSyncAnchor anchor = (SapiSyncAnchor) foldersSyncSource.getConfig().getSyncAnchor();
                // The download anchor is read before the sync and re-read from the same anchor
                // reference after it. Example: 0 before and 1500 after means a first sync that
                // downloaded something, so parent ids are rebuilt; 0 before and 0 after, or 1200
                // before, skips that step.
                boolean firstSync = anchor.getDownloadAnchor() == 0;
                // Stored in the field before syncing so that cancel() can reach this manager
                // during the run.
                syncManager = createSapiSyncManager();
                syncManager.sync(foldersSyncSource, foldersSyncSource.getSyncMode(), false, syncContext);
                // This call happens after a sync in which some folders have been downloaded, therefore
                // it is necessary to update the parent id of the media items.
                if (firstSync && anchor.getDownloadAnchor() > 0) {
                    initParentIdsAfterFirstSync();
                }
                return STATUS_CODE_SUCCESS;
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception caught during folders synchronization", ex);
                lastErrorCode = ERROR_CODE_GENERIC;
                // The error code defaults to ERROR_CODE_GENERIC and is narrowed by exception type:
                // SyncException codes 5, 6, 402, 406 and 403 map to cancelled, not supported,
                // payment required, network and forbidden. Any other SyncException code stays
                // generic, and an IOException becomes a network error.
                if (ex instanceof SyncException) {
                    SyncException sex = (SyncException) ex;
                    if (sex.getCode() == 5) {
                        lastErrorCode = ERROR_CODE_CANCELLED;
                    } else if (sex.getCode() == 6) {
                        lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                    } else if (sex.getCode() == 402) {
                        lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
                    } else if (sex.getCode() == 406) {
                        lastErrorCode = ERROR_CODE_NETWORK;
                    } else if (sex.getCode() == 403) {
                        lastErrorCode = ERROR_CODE_FORBIDDEN;
                    }
                } else if(ex instanceof IOException) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            } finally {
                // Runs after both a successful and a failed attempt, so the folders plugin config
                // is saved and a cancel issued during the run is dropped before the next call.
                foldersPlugin.saveFoldersPluginConfig();
                isCancelled = false;
            }
        }
        // Reached on the cancelled path and after a caught exception; the success path returns
        // inside the try.
        return STATUS_CODE_FAILURE;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public void setSyncContext(SyncContext syncContext) {
        this.syncContext = syncContext;
    }

    /**
     * Factory method to create the SapiSyncManager. This method is protected and
     * can be overridden.
     */
    protected SapiSyncManager createSapiSyncManager() {

        Configuration configuration = controller.getConfiguration();

        return new SapiSyncManager(
                configuration.getSyncConfig(),
                configuration.getDeviceConfig(),
                configuration);
    }

    /**
     * On first metadata sync, the server sends all folders, therefore some media item could
     * be already synchronized but their parent id is now wrong. Indeed, when they were download
     * at the first time, the parent folder was unknow.
     * This method runs on all media sources and resets the parent ids for all their items.
     *
     * Call this method after the folders sync, only if it is the first folder sync and if some folder
     * have been downloaded.
     */
    private void initParentIdsAfterFirstSync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initParentIdsAfterFirstSync");
        }
        // Check if some folder have been retrieved
        Table foldersTable = foldersPlugin.getFoldersTable();
        QueryResult qr = null;

        try {
            foldersTable.open();
            QueryFilter qf = foldersTable.createQueryFilter();
            // Only the _id column is projected because the query just tests whether the folders
            // table holds at least one row.
            qf.setProjection(new String[] {"_id"} );
            qr = foldersTable.query(qf);

            // An empty folders table leaves every media source untouched.
            if (qr.hasMoreElements()) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Some folders have been received in the first sync, resetting parent ids for all media sources");
                }

                SourcePluginManager sManager = controller.getSourcePluginManager();
                Enumeration<SourcePlugin> sources = sManager.getRegisteredSources();
                // Each registered source is visited; a failure in one metadata table is handled
                // inside resetParentIdsInMetadataTable, so the loop goes on to the next source.
                while (sources.hasMoreElements()) {
                    SourcePlugin source = sources.nextElement();
                    // Media and metadata table may exist or not
                    if (source.isMedia() && source.getMetadataTable() != null) {
                        resetParentIdsInMetadataTable(source.getMetadataTable());
                    }
                }
            }
        } catch (Exception ex) {
            // Failures here are logged and swallowed, so sync() still returns success for the
            // folders sync itself.
            Log.error(TAG_LOG, "Failed to init parent ids", ex);
        } finally {
            // The query result is closed before the table, and a failure while closing the table
            // is ignored so it cannot escape the finally block.
            if (qr != null) {
                qr.close();
            }
            try {
                foldersTable.close();
            } catch (Exception ep) {
            }
        }
    }

    /**
     * Rewrites the parent_folder_id column of every row in the given table to -2 in a single bulk
     * call. Each replacement row is created from the existing key alone, with only the parent id
     * field set. If the table lacks that column, getColIndexOrThrow fails before any row is read;
     * that failure, like any other, is logged and no bulk update is sent.
     */
    private void resetParentIdsInMetadataTable( Table table) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetParentIdsInMetadataTable: " + table.getName());
        }

        QueryResult queryResult = null;
        try {
            table.open();
            queryResult = table.query();
            int parentIdIdx = table.getColIndexOrThrow( "parent_folder_id" );
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();

            while (queryResult.hasMoreElements()) {
                Tuple tuple = queryResult.nextElement();
                Tuple updated = table.createNewRow(tuple.getKey());
                updated.setField(parentIdIdx, -2L);
                // Bulk update of the row
                Table.BulkOperation op = table.new BulkOperation(1, updated);
                bulkOperations.addElement(op);
            }
            // The bulk call is skipped for an empty table.
            if (bulkOperations.size() > 0) {
                table.bulkOperations(bulkOperations);
            }
        } catch (Exception ep) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot reset parent ids for table " + table.getName() , ep);
            }
        } finally {
            // Closed in the same order as in initParentIdsAfterFirstSync: query result first, then
            // the table, with close errors ignored.
            if (queryResult != null) {
                queryResult.close();
            }
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }
}
