package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItem;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This task uploads the content of one item whose metadata the server already holds (the item has
 * a guid), then records the upload status of the item. An upload interrupted earlier resumes from
 * what the server holds. The sync source must be set before the task runs.
 */
public class ItemUploadTask extends ItemTask implements SapiHandler.SapiQueryListener {

    private static final String TAG_LOG = ItemUploadTask.class.getSimpleName();

    private static final String FILE_PROTOCOL = "file://";

    private final Table excludedMetadata;
    private final Configuration configuration;

    private SapiSyncHandler sapiSyncHandler;

    /**
     * Error code of the last execution, -1 if it succeeded.
     */
    private int lastErrorCode = ERROR_CODE_NONE;

    /**
     * The upload status of the item after the last execution.
     */
    private long uploadStatus = 0;

    /**
     * excludedMetadata may be null; run then looks the item up only in metadata.
     */
    public ItemUploadTask(Long itemId, Table metadata, Table excludedMetadata, Configuration configuration) {
        super(itemId, metadata);
        this.excludedMetadata = excludedMetadata;
        this.configuration = configuration;
    }

    public void run() {
        // Both are reset on every run, so a task run again reports nothing left over from the
        // previous run.
        lastErrorCode = ERROR_CODE_NONE;
        lastPercentageCompleted = -1;
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting upload of item " + id);
        }
        // A task cancelled before it starts fails as cancelled without reaching the server.
        if (cancelled) {
            lastErrorCode = ERROR_CODE_CANCELLED;
            return;
        }

        // The item may have left the digital life since the upload was requested
        Table table = metadata;
        // The row may be in either table. The table that holds it is kept in table, so the status
        // is written back to the row that was found.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null && excludedMetadata != null) {
            table = excludedMetadata;
            item = MediaMetadataUtils.retrieveItemTuple(id, excludedMetadata);
        }
        if (item == null) {
            Log.error(TAG_LOG, "Cannot upload item " + id + ": not found");
            lastErrorCode = ERROR_CODE_NOT_FOUND;
            return;
        }
        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
        // The cast to SapiSyncSource below relies on this check.
        if (StringUtil.isNullOrEmpty(guid) || !(syncSource instanceof SapiSyncSource)) {
            Log.error(TAG_LOG, "Cannot upload item " + id + ": the server does not know it");
            lastErrorCode = ERROR_CODE_INVALID_ID;
            return;
        }
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if (path != null && path.startsWith(FILE_PROTOCOL)) {
            path = path.substring(FILE_PROTOCOL.length());
        }
        File file = path != null ? new File(path) : null;
        // A directory or a missing file is treated like a missing item.
        if (file == null || !file.isFile()) {
            Log.error(TAG_LOG, "Cannot upload item " + id + ": no local file " + path);
            lastErrorCode = ERROR_CODE_NOT_FOUND;
            return;
        }

        InputStream content = null;
        try {
            content = new FileInputStream(file);
            // The handler is published under lock so that cancel(), called from another thread,
            // can reach the upload in progress.
            synchronized (lock) {
                sapiSyncHandler = new SapiSyncHandler(configuration);
            }
            // This task is passed as the listener, so the progress callbacks below receive the
            // bytes sent.
            SapiRemoteItem remoteItem = sapiSyncHandler.uploadItemContent(syncSource.getSourceUri(),
                    ((SapiSyncSource)syncSource).getDataTag(), guid, content, file.length(), this);
            // 2 is the status that updateItem treats as completed: it also clears dirty_content
            // and sync_status.
            uploadStatus = 2;
            updateItem(table, uploadStatus, remoteItem.getLastUpdate(), false);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item " + id + " uploaded");
            }
        } catch (SapiException se) {
            handleUploadError(table, se);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot read item " + id, ioe);
            lastErrorCode = ERROR_CODE_GENERIC;
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {}
            }
            synchronized (lock) {
                sapiSyncHandler = null;
            }
        }
    }

    /**
     * A server verdict on the content (not yet validated, illicit, infected) is an upload status
     * of the item, handled by the ItemUploadStatusManager; the other errors fail the task.
     */
    private void handleUploadError(Table table, SapiException se) {
        Log.error(TAG_LOG, "Upload of item " + id + " failed", se);
        String code = se.getCode();
        Long status = MediaMetadataUtils.getUploadStatusFromSapiErrorCode(code);
        // Cancellation is checked first: whatever code the interrupted upload gives, nothing is
        // written to the row.
        if (cancelled) {
            lastErrorCode = ERROR_CODE_CANCELLED;
        } else if (status != null) {
            uploadStatus = status.longValue();
            updateItem(table, uploadStatus, null, false);
            new ItemUploadStatusManager().manageItemUploadStatus(id, uploadStatus, metadata,
                    excludedMetadata, syncSource);
        } else if ("MED-1007".equals(code)) {
            // No space left on the server for the item
            lastErrorCode = ERROR_CODE_SERVER_FULL;
            // -1 leaves the upload status unchanged and only sets sync_status to 2.
            updateItem(table, -1, null, true);
        } else if ("NO_CONNECTION".equals(code) || "HTTP-400".equals(code)) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else if ("HTTP-402".equals(code)) {
            lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * @param status the new upload status, -1 to keep it
     * @param lastUpdate the server time of the change of the item, null if unknown
     * @param serverFull true to mark the item as failed for lack of server space (sync status 2)
     */
    private void updateItem(Table table, long status, String lastUpdate, boolean serverFull) {
        // The row is keyed by the item id and holds only the fields set below.
        Tuple row = table.createNewRow(id);
        if (status >= 0) {
            row.setField(table.getColIndexOrThrow("upload_content_status"), status);
        }
        if (status == 2) {
            row.setField(table.getColIndexOrThrow("dirty_content"), 0L);
            row.setField(table.getColIndexOrThrow("sync_status"), 0L);
        }
        // This comes after the status 2 step, so serverFull wins: sync_status ends at 2, not 0.
        if (serverFull) {
            row.setField(table.getColIndexOrThrow("sync_status"), 2L);
        }
        // A server time that is not a number is logged and skipped; the other fields are still
        // written.
        if (StringUtil.isNotNullNorEmpty(lastUpdate)) {
            try {
                row.setField(table.getColIndexOrThrow("remote_last_update"), Long.parseLong(lastUpdate));
            } catch (NumberFormatException nfe) {
                Log.error(TAG_LOG, "Invalid server time " + lastUpdate);
            }
        }
        MediaMetadataUtils.updateItem(row, table);
    }

    /**
     * Stops the upload in progress. May be called from another thread.
     */
    public void cancel() {
        // The flag is set only once; later calls do nothing. When no upload is running, only the
        // flag stops a later run.
        if (!cancelled) {
            cancelled = true;
            synchronized (lock) {
                if (sapiSyncHandler != null) {
                    sapiSyncHandler.cancel();
                }
            }
        }
    }

    /**
     * The id depends only on the table and the item, so that a task built for the same item can
     * find the queued one.
     */
    public String getId() {
        // For example, a table named "pictures" and item 42 give "ItemUploadTask pictures 42".
        return "ItemUploadTask " + metadata.getName() + " " + id;
    }

    public String toString() {
        return getId();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFailed() {
        // A cancelled run counts as failed too, since ERROR_CODE_CANCELLED is not ERROR_CODE_NONE.
        return lastErrorCode != ERROR_CODE_NONE;
    }

    /**
     * A network failure is temporary: the upload is worth retrying.
     */
    public boolean isFailedForceRetry() {
        return lastErrorCode == ERROR_CODE_NETWORK;
    }

    public void updateSourceReport(GallavioSourceReport sourceReport) {
        // The key is the local item id as a string, the same key the sync source report uses.
        sourceReport.addUploadResult(String.valueOf(getItemId()), uploadStatus, isFailed());
    }

    // ----------------------------------------------------------- messages

    protected RefreshChildTaskMessage createScheduledMessage() {
        return createMessage(RefreshChildTaskMessage.MESSAGE_SCHEDULED);
    }

    protected RefreshChildTaskMessage createStartedMessage() {
        return createMessage(RefreshChildTaskMessage.MESSAGE_STARTED);
    }

    protected RefreshChildTaskMessage createRestartedMessage() {
        return createMessage(RefreshChildTaskMessage.MESSAGE_RESTARTED);
    }

    /**
     * The completed message carries the error code (-1 on success) and the upload status.
     */
    protected RefreshChildTaskMessage createCompletedMessage() {
        UploadTaskMessage message = createMessage(RefreshChildTaskMessage.MESSAGE_COMPLETED);
        message.setErrorCode(lastErrorCode);
        message.setUploadStatus(uploadStatus);
        return message;
    }

    private UploadTaskMessage createMessage(int code) {
        UploadTaskMessage message = new UploadTaskMessage(code, this);
        message.setItemId(id);
        message.setItemSource(syncSource);
        return message;
    }

    // ----------------------------------------------------------- SapiQueryListener

    public void queryStarted(long totalSize) {
        // Kept as the denominator of every later percentage.
        targetSize = totalSize;
    }

    /**
     * Progress is reported only when the whole percentage changes.
     */
    public void queryProgress(long size) {
        if (progressListener != null) {
            Progress progress = new Progress(size, targetSize);
            // lastPercentageCompleted starts at -1 in run, so the first progress is always
            // reported.
            if (progress.getPercentage() != lastPercentageCompleted) {
                lastPercentageCompleted = progress.getPercentage();
                progressListener.notifyProgress(progress);
            }
        }
    }

    public void queryEnded() {
        if (progressListener != null) {
            // The end always reports targetSize of targetSize, that is 100%, even if no progress
            // call reached it.
            progressListener.notifyProgress(new Progress(targetSize, targetSize));
        }
    }
}
