package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.NetworkTestData;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This task downloads a remote file to a local path.
 */
public class ItemDownloadTask extends ItemTask implements ResumableTask, HttpDownloader.DownloadListener {
    /**
     * Marker stored as the remote URL when it must be restored; download() turns it into a
     * 403-style failure so run() can refresh metadata and retry.
     */
    public static final String MISSING = "___MISSING___";

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    private HttpDownloader downloader;

    /**
     * Assumed byte counts used only to reserve storage before a preview or thumbnail download,
     * since their real size is not in the metadata.
     */
    public static final int TYPICAL_PREVIEW_SIZE = 40000;
    public static final int TYPICAL_THUMBNAIL_SIZE = 4000;

    /**
     * URL of the remote resource to download.
     */
    protected String url;

    /**
     * fullname of the local file to create.
     */
    protected String fullName;

    /**
     * Temp full name of the local file where to store data.
     */
    protected String tempFullName;

    /**
     * The column name that contains the remote url to use for download
     */
    protected String remoteUrlColumn;

    /**
     * The column name where to save path of downloaded file.
     */
    protected String localPathColumn;

    /**
     * The column name of the remote dirty flag, cleared once the download completes.
     */
    protected String remoteDirtyColumn;

    /**
     * Download destination base directory.
     */
    protected String targetDirectory;

    /**
     * Error code of last execution.
     */
    protected int lastErrorCode;


    /**
     * Builds a new instance of ItemDownloadTask for the specified item.
     */
    public ItemDownloadTask(String url, String fileName, Long id, String targetDirectory,
                            String tempDirectory, Table metadata, String remoteUrlColumn,
                            String localPathColumn, String remoteDirtyColumn) {
        super(id, metadata);

        this.url = url;

        String basedir = null;
        this.targetDirectory = targetDirectory;
        basedir = targetDirectory;

        QueryResult results = null;
        // A failure here is only logged; fullName then falls back to targetDirectory.
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter(id);
            results = metadata.query(qf);

            if (results != null && results.hasMoreElements()) {
                Tuple item = results.nextElement();
                int colIndex = item.getColIndexOrThrow(localPathColumn);
                String localPathColPrefix = "file://";

                String localPathColValue = item.getStringFieldOrNullIfUndefined(colIndex);
                if (localPathColValue != null &&
                        localPathColValue.startsWith(localPathColPrefix)) {
                    // may be metadata already exists. Use its value
                    basedir = localPathColValue.substring(
                            localPathColPrefix.length(), localPathColValue.lastIndexOf("/"));
                }
            }
            // This close runs only when results is non-null; results is then closed a second time
            // in the finally block.
            results.close();

        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to compute base directory", e);
        } finally {
            try {
                if (results != null) {
                    results.close();
                }
                metadata.close();
            } catch (IOException e2) {
                // do nothing
            }
        }

        // Only the last path segment of fileName is kept, so a name carrying directories cannot
        // move the file outside basedir.
        fileName = getBaseFileName(fileName);
        this.fullName = getFileFullName(fileName, basedir);
        // The temp name includes the item id, so two items with the same file name do not share a
        // partial file.
        this.tempFullName = getTempFullName(fileName, tempDirectory);
        this.remoteUrlColumn = remoteUrlColumn;
        this.localPathColumn = localPathColumn;
        this.remoteDirtyColumn = remoteDirtyColumn;
        if (Log.isLoggable(Log.TRACE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("url: ").append(url).append("\n");
            sb.append("targetDirectory: ").append(basedir).append("\n");
            sb.append("fullname: ").append(fullName).append("\n");
            sb.append("tempfullname: ").append(tempFullName).append("\n");
            sb.append("remoteUrlColumn: ").append(remoteUrlColumn).append("\n");
            sb.append("localPathColumn: ").append(localPathColumn).append("\n");
            sb.append("remoteDirtyColumn: ").append(remoteDirtyColumn).append("\n");
            Log.trace(TAG_LOG, "itemdownload task with following values : \n" + sb.toString());
        }
    }

    /**
     * Factory hook so subclasses can supply another downloader.
     */
    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    /**
     * Returns true if this task is downloading the item itself, false otherwise
     */
    public boolean isItemDownloadTask() {
        return "item_path".equals(localPathColumn);
    }

    /**
     * Returns true if this task is downloading the thumbnail, false otherwise
     */
    public boolean isThumbnailDownloadTask() {
        return "thumbnail_path".equals(localPathColumn);
    }

    /**
     * Returns true if this task is downloading the preview, false otherwise
     */
    public boolean isPreviewDownloadTask() {
        return "preview_path".equals(localPathColumn);
    }

    /**
     * Runs one attempt. A missing URL is restored first. If download() throws with code 1007
     * (missing or forbidden URL), metadata is refreshed and the download retried once;
     * lastErrorCode becomes -1 only if that retry succeeds. A false return from download() keeps
     * the error code it set, and 1000 stays when no more specific code was set.
     */
    public void run() {
        boolean success = false;
        lastErrorCode = 1000;
        refreshItemMetadataIfNeeded();
        try {
            // A false return means cancelled, storage limit, size mismatch or rename failure;
            // lastErrorCode already holds the reason.
            if (!download()) {
                return;
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot download item with error code " + lastErrorCode);
            }
            // 1007: the remote URL is missing or forbidden
            if (lastErrorCode == 1007) {
                try {
                    // Refresh metadata before retry
                    boolean refreshed = refreshItemMetadata();
                    if (refreshed) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Retrying download with refreshed metadata");
                        }
                        // Let's retry the download of the item
                        success = download();
                    }
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Cannot retry to download item", t);
                }
            }
            // When the first attempt threw, returning here skips the unconditional reset below, so
            // only a successful retry clears the error.
            return;
        } finally {
            if (success) {
                lastErrorCode = -1;
            }
        }
        lastErrorCode = -1;
    }

    /**
     * Suspension is not supported; resume() just runs the whole task again, and resumption of data
     * relies on the partial temp file.
     */
    @Override
    public boolean suspend() {
        return false;
    }

    /**
     * The flag is set before taking the lock so download() sees it at its next check even while
     * the downloader is busy; the lock makes sure the downloader being stopped is the one
     * download() installed.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            synchronized(lock) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cancelling current download task");
                }
                if (downloader != null) {
                    downloader.cancelCurrentDownload();
                }
            }
        }
    }

    public void resume() {
        run();
    }

    public String toString() {
        return getId();
    }

    public String getId() {
        StringBuffer sb = new StringBuffer("ItemDownloadTask from ");
        sb.append(url).append(" to ").append(fullName);
        return sb.toString();
    }

    protected void refreshItemMetadataIfNeeded() {
        if (StringUtil.isNullOrEmpty(url)) {
            // The URL is missing, we have to restore the metadata
            refreshItemMetadata();
        }
    }

    /**
     * Asks the sync source to refresh this item's metadata by its GUID, then re-reads the row and
     * takes the new URL from remoteUrlColumn. Returns true only when the refreshed row was found;
     * for any other source type it does nothing and returns false.
     */
    protected boolean refreshItemMetadata() {

        if (syncSource instanceof GallavioMediaSyncSource) {
            GallavioMediaSyncSource fileSyncSource =
                (GallavioMediaSyncSource) syncSource;
            QueryResult results = null;
            try {
                metadata.open();
                QueryFilter qf = metadata.createQueryFilter(id);
                results = metadata.query(qf);
                if (results.hasMoreElements()) {

                    // Get the GUID of the item
                    Tuple item = results.nextElement();
                    int colIndex = metadata.getColIndexOrThrow("guid");
                    String itemGuid = item.getStringField(colIndex);

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The item with ID = " + id + " has GUID = " + itemGuid);
                        Log.debug(TAG_LOG, "Expired URL = " + url);
                    }

                    // Refresh the metadata
                    fileSyncSource.refreshMetadata(id, itemGuid);

                    // The first result set is closed before querying again; the finally block
                    // closes whichever result set is current.
                    results.close();

                    // Get the refreshed item
                    results = metadata.query(qf);
                    if (results.hasMoreElements()) {
                        item = results.nextElement();
                        int urlColIndex = metadata.getColIndexOrThrow(remoteUrlColumn);
                        // Update item's remote URLs
                        url = item.getStringField(urlColIndex);
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Refreshed URL = " + url);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot refresh metadata", e);
            } finally {
                if (results != null) {
                    results.close();
                }
                if (metadata != null) {
                    try {
                        metadata.close();
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only after the file is in place and metadata updated. Returns false for
     * cancellation, storage limit (when stopsDownloadAtStorageLimit()), size mismatch or rename
     * failure; throws for a missing or forbidden URL and other transfer errors. The cancelled flag
     * is checked before, during setup and after the transfer, since cancel() can come from another
     * thread at any time.
     */
    protected boolean download() throws Exception {

        if (cancelled) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download got cancelled");
            }
            lastErrorCode = 1004;
            return false;
        }

        // Thrown rather than returned so run() sees code 1007 and attempts a metadata refresh.
        if (MISSING.equals(url)) {
            // If the Remote URL is missing we cannot download the item
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Special marker \"" + MISSING + "\" was found");
            }
            lastErrorCode = 1007;
            throw new DownloadException(
                "Remote URL must be restored after local removal", 0, 403);
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Start downloading component for id " + id + " at " + url);
        }

        // checking and creating directory
        try {
            FileAdapter adapter = new FileAdapter(targetDirectory);
            if (!adapter.exists()) {
                adapter.makeDirectory();
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Problem in checking or creating base directory " +
                    targetDirectory, ioe);
            lastErrorCode = 1000;
            // The DownloadException handler below maps this code 0 to 1001, overwriting the 1000
            // set just above.
            throw new DownloadException("Failed to create base directory", 0, 0);
        }

        FileAdapter tempFile = null;
        FileAdapter fullFile = null;
        OutputStream os = null;

        try {
            // Retrieve the item's metadata
            Tuple newItem = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            if (newItem == null) {
                Log.error(TAG_LOG, "Cannot open metadata table, item not found " + id);
                throw new SyncException(400,
                    "Cannot download remote item (metadata access failure)");
            }

            if (syncSource instanceof GallavioMediaSyncSource) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "This is a Gallavio file sync source");
                }
                GallavioMediaSyncSource fileSyncSource =
                    (GallavioMediaSyncSource)syncSource;
                // First we grant sufficient space for the incoming data
                long size = 0;
                if ("item_path".equals(localPathColumn)) {
                    // The size of the item itself is stored on metadata
                    size = newItem.getLongField(newItem.getColIndexOrThrow("size"));
                } else if ("preview_path".equals(localPathColumn)) {
                    // The size of the preview cannot be determined
                    size = TYPICAL_PREVIEW_SIZE;
                } else if ("thumbnail_path".equals(localPathColumn)) {
                    // The size of the thumbnail cannot be determined
                    size = TYPICAL_THUMBNAIL_SIZE;
                }

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Expected (or assumed) file size: " + size);
                }
                try {
                    fileSyncSource.grantStorageSpaceFor(size, targetDirectory);
                } catch (StorageLimitException ex) {
                    lastErrorCode = 1008;
                    if(stopsDownloadAtStorageLimit()) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Download has to be stopped because of local storage limit");
                        }
                        return false;
                    } else {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Download attempt continues notwithstanding local storage limit");
                        }
                    }
                }
            }

            tempFile = new FileAdapter(tempFullName);

            // retrieve offset if the file was already partially downloaded
            long offset = 0;
            if (tempFile.exists()) {
                offset = tempFile.getSize();
            }

            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = 1004;
                return false;
            }

            // Assigned under the lock that cancel() uses, so cancel() never works on a half-set
            // downloader.
            synchronized(lock) {
                downloader = createHttpDownloader();
            }
            downloader.setDownloadListener(this);
            try {
                os = tempFile.openOutputStream(true);
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Unable to open stream on device", ioe);
                throw new DownloadException("Unable to open stream on device", 0, 2);
            }

            if (offset == 0) {
                downloader.download(url, os, createNetworkTestData());
            } else {
                try {
                    downloader.resume(url, os, offset, createNetworkTestData());
                } catch(ResumeException re) {

                    try {
                        os.close();
                    } catch (IOException ioe) {
                        //Do Nothing
                    }

                    // Check if error is a HTTP 403
                    if(re.getHttpError() == 403) {
                        // Let's propagate this exception because we have
                        // something more to do at application level
                        // to workaround this issue (probably metadata on server are expired)
                        throw new DownloadException("Cannot resume download because url is forbidden", offset,
                                403);
                    }

                    // Otherwise we abort the current resuming
                    // operation and start all over again
                    os = tempFile.openOutputStream();
                    downloader.download(url, os, createNetworkTestData());
                }
            }
            tempFile.close();
            // Set to null so the finally block does not close the temp file again.
            tempFile = null;

            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = 1004;
                return false;
            }

            // Only the full item has a known size; a short or long file is treated as failed and
            // kept, so the next attempt resumes from its length.
            if (isItemDownloadTask()) {
                long tempFileSize = new File(tempFullName).length();
                long expectedFileSize = newItem.getLongField(newItem.getColIndexOrThrow("size"));

                // If the temp file and the expected file size are different
                // the download has failed
                if(tempFileSize != expectedFileSize) {
                    Log.error(TAG_LOG, "Downloaded failed. File size is wrong: " +
                            "tempFileSize=" + tempFileSize + " expectedFileSize=" + expectedFileSize);
                    lastErrorCode = 1000;
                    return false;
                }
            }

            // On rename failure the row goes back to its remote state, so no local path points at
            // a file that is not there.
            boolean renamed = renameTempFile(tempFullName, fullName);
            if (!renamed) {
                Log.error(TAG_LOG, "Failed to rename file: " + tempFullName + " to " + fullName);
                // Device storage error, we must give up and mark the download as failed.
                lastErrorCode = 1009;
                // Let's restore the current item to its remote state
                MediaMetadataUtils.restoreItemToRemote(newItem, metadata);
                return false;
            }

            // let's open the new file
            fullFile = new FileAdapter(fullName);

            // Now update metadata
            try {
                metadata.open();
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Updating metadata with key " + id + " at column " +
                            localPathColumn);
                }
                // only single field needs updating
                Tuple newRow = metadata.createNewRow(id);
                newRow.setField(metadata.getColIndexOrThrow(localPathColumn), "file://"+fullName);
                // Clears the remote dirty flag now that the local copy matches the remote.
                newRow.setField(metadata.getColIndexOrThrow(remoteDirtyColumn), 0L);

                // If the item download is taking place we need to enrich the MIME type
                if(isItemDownloadTask()) {
                    // Let's read the MIME type column in the remote metadata.
                    // If it is null or empty the name of the file
                    // can be used to detect its real MIME type.
                    String remoteMime = newItem.getStringFieldOrNullIfUndefined(
                            newItem.getColIndexOrThrow("mime"));
                    // The MIME type is written only when the remote one is null or empty, guessed
                    // from the final file's extension.
                    if(StringUtil.isNullOrEmpty(remoteMime)) {
                        // We give it another try by looking at the file name
                        MimeTypeMap mimeMap = PlatformFactory.createMimeTypeMap();
                        remoteMime = mimeMap.getMimeTypeFromExtension(mimeMap.getFileExtensionFromUrl(fullName));
                        newRow.setField(newRow.getColIndexOrThrow("mime"), remoteMime);
                    }
                }

                metadata.update(newRow);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot update metadata table, this item has failed and cannot be resumed", e);
                throw new SyncException(400,
                    "Cannot download remote item (metadata update failure)");
            } finally {
                if (metadata != null) {
                    try {
                        metadata.close();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }

            downloadCompleted();
            return true;

        } catch (DownloadException e) {
            // Maps downloader codes to task codes: 403 forbidden to 1007, 2 stream open failure to
            // 1000, 1 to 1004 as a cancellation, everything else to 1001. The exception is
            // rethrown so run() can react to 1007.
            Log.error(TAG_LOG, "Download failed", e);
            if(e.getCode() == 403) {
                lastErrorCode = 1007;
            } else if (e.getCode() == 2) {
                lastErrorCode = 1000;
            } else if (e.getCode() == 1) {
                lastErrorCode = 1004;
            } else {
                lastErrorCode = 1001;
            }
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing
                }
            }

            if (fullFile != null) {
                try {
                    fullFile.close();
                } catch (Exception e) {
                    // do nothing
                }
            }

            if (tempFile != null) {
                try {
                    tempFile.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Marks whether this task should stop its execution when the local storage limit is reached.
     */
    protected boolean stopsDownloadAtStorageLimit() {
        return true;
    }

    /**
     * Strips both slash and backslash separators, since File.getName() only splits on the platform
     * separator. "a\\b/c.jpg" becomes "c.jpg".
     */
    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        int slashIdx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slashIdx >= 0) {
            name = name.substring(slashIdx + 1);
        }
        return name;
    }

    /**
     * A separator is added only when missing; a null directory yields the text "null" followed by
     * the name.
     */
    private String getFileFullName(String fileName, String localTargetDirectory) {
        StringBuffer fullname = new StringBuffer(localTargetDirectory);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "get file full name from " + fileName+" directory: " + localTargetDirectory);
        }
        if (localTargetDirectory != null && !localTargetDirectory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(fileName);
        return fullname.toString();
    }

    /**
     * For "a.jpg", id 7 and "/tmp" this gives "/tmp/a.jpg.7.part__". tempDirectory must not be
     * null.
     */
    private String getTempFullName(String fileName, String tempDirectory) {
        StringBuffer tempfullname = new StringBuffer(tempDirectory);
        if (!tempDirectory.endsWith("/")) {
            tempfullname.append("/");
        }
        tempfullname.append(fileName).append(".").append(id).append(".part__");
        return tempfullname.toString();
    }

    /**
     * Subclasses may override this method to provide a custom behaviour. By default this method
     * renames the file, falling back to a copy.
     */
    protected boolean renameTempFile(String tempFile, String destFile) throws IOException {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Renaming " + tempFile + " to " +
                    destFile + " check if them belong to the same storage: " +
                    PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile, destFile));
        }

        // Marks that we are handling a self update call
        SelfUpdatesHandler.getInstance().selfUpdateStarted(destFile);

        try {
            // If they belong to the same storage we first try to rename in a simple way
            if(!PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile, destFile)) {
                return renameThroughCopy(tempFile, destFile);
            }
            FileAdapter downloadingFile = new FileAdapter(tempFile);
            if (!downloadingFile.exists()) {
                Log.error(TAG_LOG, "Cannot rename missing file");
                return false; // this is not expected, let's fail
            }
            FileAdapter downloadedFile = new FileAdapter(destFile);
            if (downloadedFile.exists()) {
                // this is not expected, just log and go on
                Log.info(TAG_LOG, "Rename may fail as target file already exists " + destFile);
            }

            // Now we move the temporary file to the real one.
            // Here, if the rename fails, we try to copy the file
            if(!downloadingFile.rename(destFile)) {
                Log.info(TAG_LOG, "failed rename, we try to rename trough a copy");
                return renameThroughCopy(tempFile, destFile);
            }
            return true;
        } finally {
            SelfUpdatesHandler.getInstance().selfUpdateEnded(destFile);
        }
    }

    /**
     * Copies into a dot-prefixed file in the destination directory and renames it to the final
     * name afterwards, so the final name never points at a half-copied file. The result of the
     * final rename and the source delete is not checked. Any exception returns false; the streams
     * are then left unclosed.
     */
    private boolean renameThroughCopy(String srcFilePath, String dstFilePath) {
        boolean success = false;
        try {
            // The source file is copied into a hidden file, which is then
            // renamed to the destination
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Copying " + srcFilePath + " to " + dstFilePath);
            }
            // Rename the file creating an "hidden" file
            String hiddenFilePath = getHiddenFilePath(dstFilePath);

            FileAdapter srcFile = new FileAdapter(srcFilePath);
            FileAdapter dstFile = new FileAdapter(hiddenFilePath);

            InputStream inStream = srcFile.openInputStream();
            OutputStream outStream = dstFile.openOutputStream();

            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }

            inStream.close();
            outStream.close();

            // Now that is done we need to rename the destination file with its real
            // correct name
            dstFile.rename(dstFilePath);

            //delete the original file
            srcFile.delete();

            success = true;
        } catch (Exception e){
            Log.error(TAG_LOG, "Failed to rename file through copy", e);
        }
        return success;
    }

    /**
     * "/data/a.jpg" becomes "/data/.a.jpg". The path must contain the platform separator,
     * otherwise substring gets -1 and throws.
     */
    private String getHiddenFilePath(String filePath) {
      int slashIdx = filePath.lastIndexOf(FileAdapter.getFileSeparator());
      String path = filePath.substring(0, slashIdx);
      String fileName = filePath.substring(slashIdx + 1);
      fileName = "." + fileName;
      return path + FileAdapter.getFileSeparator() + fileName;
    }

    /**
     * Hook for subclasses, called only after the file and metadata are both updated.
     */
    protected void downloadCompleted() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "downloadCompleted");
        }
    }

    /**
     * Tags network test data with the phase for previews and thumbnails; a full item download sets
     * no phase.
     */
    private NetworkTestData createNetworkTestData() {
        NetworkTestData testData = new NetworkTestData();

        if (StringUtil.equalsIgnoreCase("preview_path", localPathColumn)) {
            testData.setPhase("receiving_preview");
        } else if (StringUtil.equalsIgnoreCase("thumbnail_path", localPathColumn)) {
            testData.setPhase("receiving_thumbnail");
        }

        testData.setItemName(fullName);
        return testData;
    }

    /*
     * Implement DownloadListener
     */

    /**
     * The download is ended. All data have been transferred
     */
    public void downloadEnded(long size) {
        if (progressListener != null) {
            progressListener.notifyProgress(new Progress(size, targetSize));
        }
    }

    /**
     * A download of 'size' bytes is in progress
     */
    public void downloadProgress(long size) {
        // Progress is reported only when the whole percentage changes, which limits listener calls
        // to about one hundred per download.
        if (progressListener != null) {
            Progress progress = new Progress(size, targetSize);
            if(progress.getPercentage() != lastPercentageCompleted) {
                lastPercentageCompleted = progress.getPercentage();
                progressListener.notifyProgress(progress);
            }
        }
    }

    /**
     * The download is starting and must transfer totalSize bytes
     */
    public void downloadStarted(long totalSize) {
        targetSize = totalSize;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isFailed() {
        return lastErrorCode != -1;
    }

    @Override
    public boolean isFailedForceRetry() {
        return false;
    }

    @Override
    public void updateSourceReport(GallavioSourceReport sourceReport) {
        sourceReport.addDownloadResult(String.valueOf(getItemId()), localPathColumn, !isFailed());
        if (lastErrorCode == 1008) {
            sourceReport.setDeviceFull(true);
        } else if (lastErrorCode == 1009) {
            sourceReport.setDeviceStorageError(true);
        }
    }

    @Override
    protected RefreshChildTaskMessage createScheduledMessage() {
        DownloadTaskMessage message = new DownloadTaskMessage(RefreshChildTaskMessage.MESSAGE_SCHEDULED, this);
        message.setItemId(id);
        message.setColumnName(localPathColumn);
        message.setFullName(fullName);
        return message;
    }

    @Override
    protected RefreshChildTaskMessage createStartedMessage() {
        DownloadTaskMessage message = new DownloadTaskMessage(RefreshChildTaskMessage.MESSAGE_STARTED, this);
        message.setItemId(id);
        message.setColumnName(localPathColumn);
        message.setFullName(fullName);
        return message;
    }

    @Override
    protected RefreshChildTaskMessage createRestartedMessage() {
        DownloadTaskMessage message = new DownloadTaskMessage(RefreshChildTaskMessage.MESSAGE_RESTARTED, this);
        message.setItemId(id);
        message.setColumnName(localPathColumn);
        message.setFullName(fullName);
        return message;
    }

    @Override
    protected RefreshChildTaskMessage createCompletedMessage() {
        DownloadTaskMessage message = new DownloadTaskMessage(RefreshChildTaskMessage.MESSAGE_COMPLETED, this);
        message.setItemId(id);
        message.setColumnName(localPathColumn);
        message.setFullName(fullName);
        message.setErrorCode(lastErrorCode);
        return message;
    }
}
