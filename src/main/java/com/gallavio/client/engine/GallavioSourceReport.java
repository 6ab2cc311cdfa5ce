/*
 * Accumulates the outcome of one source's sync: the metadata SyncReport, one descriptor per
 * downloaded, uploaded or deleted item, device storage flags and an overall success flag. Results
 * are appended through the add methods and no method removes them, so the counting getters rescan
 * the whole list on each call. Downloads are grouped by a type string into thumbnails, previews
 * and actual items; uploads are grouped by a status derived when they are added. toString() joins
 * the metadata report text with these counts into one printable block.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncReport;

import java.util.Vector;

/**
 * This class contains all the information about a single source synchronization
 * operation (metadata + media with the content of thumbnails, preview and
 * actual items).
 * An object of this type should describes all the possible outcomes of a single
 * source sync.
 * It provides a toString() method to get a formatted report.
 *
 */
public class GallavioSourceReport {

    /**
     * Append-only lists in arrival order; reporting the same id twice records two descriptors, and
     * both are counted.
     */
    private Vector<DownloadedItemDescriptor> downloadedItems = new Vector<DownloadedItemDescriptor>();
    private Vector<UploadedItemDescriptor> uploadedItems     = new Vector<UploadedItemDescriptor>();

    private Vector<DeletedItemDescriptor> deletedItems = new Vector<DeletedItemDescriptor>();

    /**
     * Null when no metadata report was set; toString() then prints its own header saying metadata
     * sync was skipped.
     */
    private SyncReport metadataReport;

    private boolean deviceFull = false;
    private boolean deviceStorageError = false;

    private SourcePlugin sourcePlugin;

    /**
     * Stays false until setSuccess is called.
     */
    private boolean success;

    public GallavioSourceReport(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public void setMetadataReport(SyncReport metadataReport) {
        this.metadataReport = metadataReport;
    }

    public SyncReport getMetadataReport() {
        return metadataReport;
    }

    /**
     * The type is stored as given; only thumbnail_path, preview_path and item_path are counted by
     * the getters, so any other type is kept but appears in no total.
     */
    public void addDownloadResult(String id, String type, boolean success) {
        // Store the descriptor that corresponds to the downloaded media item
        DownloadedItemDescriptor desc = new DownloadedItemDescriptor(id, type, success);
        downloadedItems.addElement(desc);
    }

    /**
     * isMissing takes precedence, so an item flagged missing is FAILED whatever its status.
     * Otherwise only an upload status of 2 counts as SUCCESS, and every other value is PENDING.
     * Example: (id, 2, true) gives FAILED, (id, 2, false) gives SUCCESS and (id, 1, false) gives
     * PENDING. The input value 2 is unrelated to the descriptor's own STATUS_PENDING, which is
     * also 2.
     */
    public void addUploadResult(String id, long uploadStatus, boolean isMissing) {
        UploadedItemDescriptor desc;
        if (isMissing) {
            desc = new UploadedItemDescriptor (id, UploadedItemDescriptor.STATUS_FAILED);
        } else if (uploadStatus == 2L) {
            desc = new UploadedItemDescriptor (id, UploadedItemDescriptor.STATUS_SUCCESS);
        } else {
            desc = new UploadedItemDescriptor (id, UploadedItemDescriptor.STATUS_PENDING);
        }
        uploadedItems.addElement(desc);
    }
    
    public void addDeleteResult(String id, boolean success) {
        DeletedItemDescriptor desc = new DeletedItemDescriptor(id, success);
        deletedItems.addElement(desc);
    }

    public int getDownloadedThumbnailsCount() {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isThumbnail(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts thumbnails whose recorded success equals the argument. Example: with three
     * thumbnails, two of them successful, true gives 2, false gives 1 and the no-argument version
     * gives 3.
     */
    public int getDownloadedThumbnailsCount(boolean success) {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isThumbnail(desc)) {
                if (success && desc.getSuccess()) {
                    ++count;
                } else if (!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public int getDownloadedPreviewsCount() {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isPreview(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Same matching rule as the thumbnail count, applied to preview_path entries.
     */
    public int getDownloadedPreviewsCount(boolean success) {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isPreview(desc)) {
                if (success && desc.getSuccess()) {
                    ++count;
                } else if (!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public int getDownloadedActualsCount() {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isActualItem(desc)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Same matching rule again, applied to item_path entries.
     */
    public int getDownloadedActualsCount(boolean success) {
        int count = 0;
        for (DownloadedItemDescriptor desc : downloadedItems) {
            if (isActualItem(desc)) {
                if (success && desc.getSuccess()) {
                    ++count;
                } else if (!success && !desc.getSuccess()) {
                    ++count;
                }
            }
        }
        return count;
    }

    public int getUploadedItemsCount() {
        return getUploadedItemsCountWithStatus(UploadedItemDescriptor.STATUS_SUCCESS);
    }

    public int getFailedUploadsCount() {
        return getUploadedItemsCountWithStatus(UploadedItemDescriptor.STATUS_FAILED);
    }

    public int getPendingUploadsCount() {
        return getUploadedItemsCountWithStatus(UploadedItemDescriptor.STATUS_PENDING);
    }

    /**
     * Any int may be passed; a value that matches none of the descriptor status constants returns
     * 0.
     */
    public int getUploadedItemsCountWithStatus(int status) {
        int count = 0;
        for (UploadedItemDescriptor desc : uploadedItems) {
            if (desc.getStatus() == status) {
                ++count;
            }
        }
        return count;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * equals is called on the constant, so a null type matches nothing instead of throwing.
     */
    private boolean isThumbnail(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "thumbnail_path".equals(type);
    }

    private boolean isPreview(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "preview_path".equals(type);
    }

    private boolean isActualItem(DownloadedItemDescriptor desc) {
        String type = desc.getType();
        return "item_path".equals(type);
    }

    /**
     * When a metadata report is present, its text replaces the header, so the source URIs and the
     * success line appear only in the fallback header. The download and upload counters are
     * appended in both cases, while deleted items and the device flags are not part of the output.
     */
    public String toString() {

        StringBuffer res = new StringBuffer();

        if (metadataReport != null) {
            res.append(metadataReport.toString());
        } else {
            res.append("\n==================================================================\n");
            if (sourcePlugin != null) {
                res.append("| Synchronization report for\n");
                // Reads the name and remote URI from the plugin's sync source config; only the
                // plugin itself is checked for null here.
                res.append("| Local URI: " + sourcePlugin.getSyncSource().getConfig().getName());
                res.append(" - Remote URI:" + sourcePlugin.getSyncSource().getConfig().getRemoteUri() + "\n");
            }
            res.append("| Success: " + success + "\n");
            res.append("| Metadata sync was skipped because not necessary\n");
        }
        
        res.append("| Number of downloaded thumbnails: " + getDownloadedThumbnailsCount() + "\n");
        // Only failure counts are printed next to the totals, so a successful count is the total
        // minus the failures.
        res.append("| Number of downloaded thumbnails with error: " + getDownloadedThumbnailsCount(false) + "\n");
        res.append("| Number of downloaded previews: " + getDownloadedPreviewsCount() + "\n");
        res.append("| Number of downloaded previews with error: " + getDownloadedPreviewsCount(false) + "\n");
        res.append("| Number of downloaded items: " + getDownloadedActualsCount() + "\n");
        res.append("| Number of downloaded items with error: " + getDownloadedActualsCount(false) + "\n");
        res.append("| Number of uploaded items: " + getUploadedItemsCount() + "\n");
        res.append("| Number of uploaded items with error: " + getFailedUploadsCount() + "\n");
        res.append("| Number of pending item uploads: " + getPendingUploadsCount() + "\n");
        res.append("==================================================================\n");

        return res.toString();
    }

    public boolean isDeviceFull() {
        return deviceFull;
    }

    public void setDeviceFull(boolean deviceFull) {
        this.deviceFull = deviceFull;
    }

    public boolean isDeviceStorageError() {
        return deviceStorageError;
    }

    public void setDeviceStorageError(boolean value) {
        this.deviceStorageError = value;
    }

    /**
     * Records one download outcome; its type string decides which counter it feeds.
     */
    private class DownloadedItemDescriptor {
        private String id;
        private String itemType;
        private boolean success;
        public DownloadedItemDescriptor(String id, String typem, boolean success) {
            this.id = id;
            this.itemType = typem;
            this.success = success;
        }
        public String getId() {
            return id;
        }
        public String getType() {
            return itemType;
        }

        public boolean getSuccess() {
            return success;
        }
    }

    /**
     * The status constants are local to this report and are chosen only by addUploadResult.
     */
    private class UploadedItemDescriptor {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILED = 1;
        public static final int STATUS_PENDING = 2;
        private String id;
        private int status;
        public UploadedItemDescriptor(String id, int status) {
            this.id = id;
            this.status = status;
        }
        public String getId() {
            return id;
        }
        public int getStatus() {
            return status;
        }
    }
    
    /**
     * Holds one delete outcome as an id and a success flag.
     */
    private class DeletedItemDescriptor {
        
        private String id;
        private boolean success;
        
        public DeletedItemDescriptor(String id, boolean success) {
            this.id = id;
            this.success = success;
        }
        public String getId() {
            return id;
        }
        public boolean getSuccess() {
            return success;
        }
}

}
