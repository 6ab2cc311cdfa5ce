package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiItemStatus;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The sync source of a media source. The items of its digital life are the rows of the metadata
 * table: the local changes found by the tracker are sent with their content, the items received
 * from the server are stored as rows pointing at their remote content. It also names the
 * thumbnail and preview files of the items, refreshes the expiring URLs of an item from the
 * server, keeps the labels found on the server and guards the local storage limit.
 */
public class GallavioMediaSyncSource extends TrackableSyncSource implements SapiSyncSource, TwinDetectionSource {

    private static final String TAG_LOG = GallavioMediaSyncSource.class.getSimpleName();

    private static final String FILE_PROTOCOL = "file://";

    private String dataTag;
    private String[] supportedExtensions;
    /** 0x0 until the plugin sets a size: sources without previews (files, music) set none */
    private Dimension preferredThumbnailDimension = new Dimension(0, 0);
    /**
     * Both dimensions stay 0x0 until the plugin sets them.
     */
    private Dimension preferredPreviewDimension = new Dimension(0, 0);
    private String defaultStoreToDirectory;
    private final String thumbnailsDataDirectory;
    private final String tempDataDirectory;
    private Vector monitoredDirectories;

    private final MediaMetadata mediaMetadata;
    private final Table metadataTable;
    private final Labels labels;
    private final LabelMembership labelMembership;
    private final Folders folders;
    private final Controller controller;

    /** Labels of server items not received yet (the label scan runs before the first sync), by item guid */
    private final Map<String, Vector<Long>> pendingLabelIds = new java.util.Hashtable<String, Vector<Long>>();

    /** The items whose content the sync sent, or failed to send, until the source report takes them */
    private final Vector<ItemStatus> sentContents = new Vector<ItemStatus>();

    /**
     * @param storeToDirectory the directory where downloaded items are saved
     * @param thumbnailsDirectory the directory of the thumbnails and previews
     * @param tempDirectory the directory of the partial downloads
     * @param monitoredDirectories the directories scanned for local items
     */
    public GallavioMediaSyncSource(SourceConfig sc,
                                   ChangesTracker tracker,
                                   String storeToDirectory,
                                   String thumbnailsDirectory,
                                   String tempDirectory,
                                   Vector monitoredDirectories,
                                   MediaMetadata mediaMetadata,
                                   Labels labels,
                                   LabelMembership labelMembership,
                                   Folders folders,
                                   Controller controller)
    {
        super(sc, tracker);
        this.defaultStoreToDirectory = storeToDirectory;
        this.thumbnailsDataDirectory = thumbnailsDirectory;
        this.tempDataDirectory = tempDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.mediaMetadata = mediaMetadata;
        this.metadataTable = mediaMetadata.getMetadataTable();
        this.labels = labels;
        this.labelMembership = labelMembership;
        this.folders = folders;
        this.controller = controller;
    }

    // ------------------------------------------------------------ settings

    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

    public String getDataTag() {
        return dataTag;
    }

    /**
     * @param supportedExtensions the extensions (lower case, without the dot) of the files of
     * this source; none means every file
     */
    public void setSupportedExtensions(String[] supportedExtensions) {
        this.supportedExtensions = supportedExtensions;
    }

    public String[] getSupportedExtensions() {
        return supportedExtensions;
    }

    /**
     * @return true if the file name has one of the supported extensions, or if the source
     * supports every file
     */
    public boolean isSupportedExtension(String fileName) {
        // A null or empty list accepts every file name, even one without a dot.
        if (supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }
        // Only the text after the last dot counts, without regard to case. For example, "a.tar.gz"
        // gives "gz", and "photo." gives an empty extension.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = fileName.substring(dot + 1);
        for (int i = 0; i < supportedExtensions.length; i++) {
            if (supportedExtensions[i].equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    public void setPreferredThumbnailDimension(Dimension dimension) {
        this.preferredThumbnailDimension = dimension;
    }

    public Dimension getPreferredThumbnailDimension() {
        return preferredThumbnailDimension;
    }

    public void setPreferredPreviewDimension(Dimension dimension) {
        this.preferredPreviewDimension = dimension;
    }

    public Dimension getPreferredPreviewDimension() {
        return preferredPreviewDimension;
    }

    public void setDefaultStoreToDirectory(String defaultStoreToDirectory) {
        this.defaultStoreToDirectory = defaultStoreToDirectory;
    }

    public String getDefaultStoreToDirectory() {
        return defaultStoreToDirectory;
    }

    public void setMonitoredDirectories(Vector<String> monitoredDirectories) {
        this.monitoredDirectories = monitoredDirectories;
    }

    public Vector getMonitoredDirectories() {
        return monitoredDirectories;
    }

    public String getTempDataDirectory() {
        return tempDataDirectory;
    }

    public String getThumbnailsDataDirectory() {
        return thumbnailsDataDirectory;
    }

    // ------------------------------------------------------------ file names

    public String composeThumbnailFileName(String key) {
        // The name is always .jpg, whatever the mime type of the item. For example, key "42" gives
        // "thumb_42.jpg".
        return "thumb_" + key + ".jpg";
    }

    public String composePreviewFileName(String key) {
        return "preview_" + key + ".jpg";
    }

    public String composeThumbnailFullName(String key) {
        return thumbnailsDataDirectory + "/" + composeThumbnailFileName(key);
    }

    public String composePreviewFullName(String key) {
        return thumbnailsDataDirectory + "/" + composePreviewFileName(key);
    }

    // ------------------------------------------------------------ SapiSyncSource

    public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
                                       JSONObject json, String serverUrl) throws JSONException {
        return new MediaSyncItem(key, type, state, parent, new MediaJSONObject(json));
    }

    /**
     * Returns the first row with the guid. The key comes back as a string, and null means the
     * server item was never stored here.
     */
    public String getItemLuid(String guid) {
        Tuple item = findItem(new String[] {"guid"}, new Object[] {guid});
        return item != null ? String.valueOf(item.getKey()) : null;
    }

    public boolean exchangesBinaries() {
        return true;
    }

    /**
     * A received item is the twin of a local item never sent to the server with the same name and
     * size.
     */
    public SyncItem findTwin(SyncItem item) {
        MediaSyncItem mItem = (MediaSyncItem)item;
        // Only items with synchronized 0 can be twins, so a row already tied to a server item is
        // never matched again.
        Tuple twin = findItem(new String[] {"name", "size", "synchronized"},
                              new Object[] {mItem.getName(), mItem.getContentSize(), 0L});
        if (twin == null) {
            return null;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item " + mItem.getName() + " is the twin of local item " + twin.getKey());
        }
        // The result keeps the type and state of the received item but carries the local key and
        // no parent.
        return new SyncItem(String.valueOf(twin.getKey()), item.getType(), item.getState(), null);
    }

    /**
     * @return the first row of the metadata table with the given values, null if none
     */
    private Tuple findItem(String[] columns, Object[] values) {
        QueryResult qr = null;
        try {
            // The table is opened and closed on every call. A failed search is logged and reads as
            // no match.
            metadataTable.open();
            QueryFilter qf = metadataTable.createQueryFilter();
            for (int i = 0; i < columns.length; i++) {
                qf.setValueFilter(metadataTable.getColIndexOrThrow(columns[i]), true, QueryFilter.EQUAL, values[i]);
            }
            qr = metadataTable.query(qf);
            return qr.hasMoreElements() ? qr.nextElement() : null;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot search the metadata", ioe);
            return null;
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadataTable.close();
            } catch (IOException e) {}
        }
    }

    // ------------------------------------------------------------ items received from the server

    public int addItem(SyncItem item) throws SyncException {
        return storeItem(item, true);
    }

    public int updateItem(SyncItem item) throws SyncException {
        return storeItem(item, false);
    }

    /** Stores an item received from the server: a new row, or the row keyed by its local key */
    private int storeItem(SyncItem item, boolean isInsert) throws SyncException {
        Tuple tuple;
        try {
            metadataTable.open();
            // For an update, the item key must be the numeric local key; any other key fails below
            // like every other error.
            tuple = isInsert ? metadataTable.createNewRow()
                    : metadataTable.createNewRow(Long.valueOf(item.getKey()));
            populateTupleWithMetadata(tuple, (MediaSyncItem)item, isInsert);
            if (isInsert) {
                metadataTable.insert(tuple);
                // The item leaves with the local key given by the insert.
                item.setKey(String.valueOf(tuple.getKey()));
                // Labels found by an earlier scan for this guid are joined now, while the metadata
                // table is still open.
                joinPendingLabels(tuple.getStringField(tuple.getColIndexOrThrow("guid")), (Long) tuple.getKey());
            } else {
                metadataTable.update(tuple);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot " + (isInsert ? "add" : "update") + " item in the metadata", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                metadataTable.close();
            } catch (IOException e) {}
        }
        // This runs only after a successful write and uses the in-memory row. A failed store
        // downloads nothing.
        downloadThumbnail(tuple);
        return 0;
    }

    /**
     * A remote item whose thumbnail is new or changed on the server gets it downloaded on the
     * network executor.
     */
    private void downloadThumbnail(Tuple t) {
        String url = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("thumbnail_remote_url"));
        Long dirty = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("thumbnail_remote_dirty"));
        // A download needs a URL, a dirty flag of exactly 1 and a remote item path. An updated row
        // whose date did not change has no dirty flag, so it is skipped.
        if (StringUtil.isNullOrEmpty(url) || dirty == null || dirty.longValue() != 1
                || !MediaMetadataUtils.isRemoteURI(t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("item_path")))) {
            return;
        }
        // The file is named after the local key, like composeThumbnailFullName, and the task gets
        // the thumbnail column names of the metadata table.
        ItemDownloadTask task = new ItemDownloadTask(url, composeThumbnailFileName(String.valueOf(t.getKey())),
                (Long) t.getKey(), thumbnailsDataDirectory, tempDataDirectory, metadataTable,
                "thumbnail_remote_url", "thumbnail_path", "thumbnail_remote_dirty");
        task.setSyncSource(this);
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, TasksPriorities.THUMB_PRIORITY,
                TaskType.TYPE_DOWNLOAD);
    }

    /**
     * An item deleted on the server leaves the digital life: a local copy stays as an excluded
     * item, a remote only item is removed.
     */
    public int deleteItem(String key) throws SyncException {
        try {
            // A key that is not a number becomes a NonBlockingSyncException; other failures of the
            // removal propagate.
            MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(key), metadataTable,
                    mediaMetadata.getExcludedMetadataTable());
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid item key " + key, e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        return 0;
    }

    /**
     * Fills the tuple with the metadata of an item received from the server. A new item is remote
     * only: its item path is the remote URL and its thumbnail and preview are still to download.
     * An updated item keeps its local state; a remote only one gets the new URL, a local one whose
     * content changed on the server is marked remotely dirty.
     *
     * @param t a new row, or the row of the item keyed by its local key
     * @param isInsert true for a new item
     */
    protected void populateTupleWithMetadata(Tuple t, MediaSyncItem mItem, boolean isInsert) {
        MediaJSONObject mjo = mItem.getMediaJSONObject();
        long date = mjo.getDate();

        // The stored row is read before any field is set. Its local state and its previous server
        // time are compared below.
        Tuple current = isInsert ? null : MediaMetadataUtils.retrieveItemTuple(t.getKey(), metadataTable);

        String url = emptyIfNull(mjo.getUrl());
        // The guid set on the item, for example by refreshMetadata, wins over the one in the JSON.
        String guid = mItem.getGuid() != null ? mItem.getGuid() : mjo.getGuid();

        t.setField(t.getColIndexOrThrow("name"), mjo.getName());
        // A negative size from the server leaves the stored size unchanged.
        if (mjo.getSize() >= 0) {
            t.setField(t.getColIndexOrThrow("size"), mjo.getSize());
        }
        t.setField(t.getColIndexOrThrow("mime"), mjo.getMimetype());
        t.setField(t.getColIndexOrThrow("guid"), guid);
        // Each date missing from the server (negative) falls back to the server time of the item.
        t.setField(t.getColIndexOrThrow("creation_date"),
                   mjo.getCreationdate() >= 0 ? mjo.getCreationdate() : date);
        t.setField(t.getColIndexOrThrow("modification_date"),
                   mjo.getModificationDate() >= 0 ? mjo.getModificationDate() : date);
        t.setField(t.getColIndexOrThrow("last_modified"),
                   mjo.getLastModifiedDate() >= 0 ? mjo.getLastModifiedDate() : date);
        // This is always overwritten, after the stored value was read into current for the
        // comparison below.
        t.setField(t.getColIndexOrThrow("remote_last_update"), date);
        t.setField(t.getColIndexOrThrow("item_remote_url"), url);
        t.setField(t.getColIndexOrThrow("thumbnail_remote_url"), emptyIfNull(mjo.getThumbnailUrl()));
        t.setField(t.getColIndexOrThrow("preview_remote_url"), emptyIfNull(mjo.getPreviewUrl()));
        String folderGuid = mjo.getFolder();
        t.setField(t.getColIndexOrThrow("parent_folder_id"), StringUtil.isNotNullNorEmpty(folderGuid)
                   ? folders.retrieveFolderIdFromGuid(folderGuid) : Folders.FOLDER_ID_NONE);
        t.setField(t.getColIndexOrThrow("synchronized"), 1L);
        // An update of an item not yet uploaded keeps its stored status; only a new item is marked
        // partially uploaded.
        if (mjo.isUploaded()) {
            t.setField(t.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_COMPLETELY_UPLOADED);
        } else if (isInsert) {
            t.setField(t.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_PARTIALLY_UPLOADED);
        }

        if (isInsert) {
            // A new item has no local file: its path is the remote URL and its thumbnail and
            // preview paths are empty. All three remote dirty flags are 1, so downloadThumbnail
            // fetches the thumbnail right away.
            t.setField(t.getColIndexOrThrow("item_path"), url);
            t.setField(t.getColIndexOrThrow("thumbnail_path"), "");
            t.setField(t.getColIndexOrThrow("preview_path"), "");
            t.setField(t.getColIndexOrThrow("item_remote_dirty"), 1L);
            t.setField(t.getColIndexOrThrow("thumbnail_remote_dirty"), 1L);
            t.setField(t.getColIndexOrThrow("preview_remote_dirty"), 1L);
            t.setField(t.getColIndexOrThrow("dirty"), 0L);
            t.setField(t.getColIndexOrThrow("dirty_content"), 0L);
            t.setField(t.getColIndexOrThrow("deleted"), 0L);
            t.setField(t.getColIndexOrThrow("sync_status"), 0L);
            t.setField(t.getColIndexOrThrow("upload_permanent_errors"), 0L);
        } else if (current != null) {
            // A local copy keeps its file path; only a remote only item follows the new URL.
            if (!MediaMetadataUtils.isLocalItem(current)) {
                t.setField(t.getColIndexOrThrow("item_path"), url);
            }
            Long lastUpdate = current.getLongFieldOrNullIfUndefined(current.getColIndexOrThrow("remote_last_update"));
            // Stored time 1000 with received time 1000 leaves the dirty flags alone; 1200, or no
            // stored time, marks all three dirty.
            if (lastUpdate == null || lastUpdate.longValue() != date) {
                t.setField(t.getColIndexOrThrow("item_remote_dirty"), 1L);
                t.setField(t.getColIndexOrThrow("thumbnail_remote_dirty"), 1L);
                t.setField(t.getColIndexOrThrow("preview_remote_dirty"), 1L);
            }
        }
    }

    private static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    // ------------------------------------------------------------ items sent to the server

    /**
     * Gives the item to send with its metadata, its guid when the server knows it, and the local
     * file when its content is still to upload.
     */
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        // A key that is not a number throws here. A key with no row returns null.
        Tuple t = MediaMetadataUtils.retrieveItemTuple(Long.valueOf(item.getKey()), metadataTable);
        if (t == null) {
            Log.error(TAG_LOG, "Cannot find item to send " + item.getKey());
            return null;
        }
        String mime = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("mime"));
        if (StringUtil.isNullOrEmpty(mime)) {
            mime = "application/octet-stream";
        }
        MediaJSONObject json = new MediaJSONObject();
        json.setName(t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("name")));
        // Missing dates are sent as -1, which populateTupleWithMetadata reads back as missing. A
        // missing size is sent as 0.
        json.setSize(longField(t, "size", 0));
        json.setCreationdate(longField(t, "creation_date", -1));
        json.setModificationDate(longField(t, "modification_date", -1));
        json.setLastModifiedDate(longField(t, "last_modified", -1));
        json.setMimetype(mime);
        // The folder is sent only when it has a server guid.
        Folder folder = folders.retrieveFolder(longField(t, "parent_folder_id", Folders.FOLDER_ID_NONE));
        if (folder != null && StringUtil.isNotNullNorEmpty(folder.getGuid())) {
            json.setFolder(folder.getGuid());
        }

        // The mime type is used as the item type.
        MediaSyncItem mItem = new MediaSyncItem(item.getKey(), mime, item.getState(), null, json);
        String guid = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("guid"));
        if (StringUtil.isNotNullNorEmpty(guid)) {
            mItem.setGuid(guid);
        }
        // A deletion never carries content. A missing local file leaves the item without content,
        // so only its metadata is sent.
        if (item.getState() != 'D' && isContentToUpload(t)) {
            String path = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("item_path"));
            if (path != null && path.startsWith(FILE_PROTOCOL)) {
                path = path.substring(FILE_PROTOCOL.length());
            }
            if (path != null && new File(path).isFile()) {
                mItem.setContentPath(path);
            }
        }
        return mItem;
    }

    /**
     * The content is to upload if it changed or the server does not hold it yet (not uploaded,
     * partially uploaded or upload pending).
     */
    private boolean isContentToUpload(Tuple t) {
        // A row with no upload status counts as not uploaded, so its content is sent.
        long status = longField(t, "upload_content_status", MediaMetadata.ITEM_NOT_UPLOADED);
        return longField(t, "dirty_content", 0) == 1
                || status == MediaMetadata.ITEM_NOT_UPLOADED
                || status == MediaMetadata.ITEM_PARTIALLY_UPLOADED
                || status == MediaMetadata.ITEM_UPLOAD_PENDING;
    }

    private static long longField(Tuple t, String column, long defaultValue) {
        Long value = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(column));
        return value != null ? value.longValue() : defaultValue;
    }

    /**
     * Records the guid and server time of the items the server took, and the upload of their
     * content, before the tracker marks them synchronized.
     */
    public void setItemsStatus(Vector<ItemStatus> itemsStatus) throws SyncException {
        try {
            metadataTable.open();
            for (ItemStatus status : itemsStatus) {
                // Content items are recorded for the report whether or not the server took them.
                SyncItem sent = status instanceof SapiItemStatus ? ((SapiItemStatus)status).getSyncItem() : null;
                if (sent instanceof MediaSyncItem && ((MediaSyncItem)sent).hasContent()) {
                    sentContents.addElement(status);
                }
                // A failed item keeps the guid the server gave it, so that it is not created twice
                if (!(status instanceof SapiItemStatus) || (status.getStatus() != 200
                        && ((SapiItemStatus)status).getRemoteItemKey() == null)) {
                    continue;
                }
                SapiItemStatus sapiStatus = (SapiItemStatus)status;
                SyncItem item = sapiStatus.getSyncItem();
                // A deleted item gets no row update here.
                if (item.getState() == 'D') {
                    continue;
                }
                // The row holds only the fields set below, keyed by the local key.
                Tuple row = metadataTable.createNewRow(Long.valueOf(status.getKey()));
                if (sapiStatus.getRemoteItemKey() != null) {
                    row.setField(row.getColIndexOrThrow("guid"), sapiStatus.getRemoteItemKey());
                }
                String lastUpdate = sapiStatus.getRemoteItemLastUpdate();
                if (StringUtil.isNotNullNorEmpty(lastUpdate)) {
                    try {
                        row.setField(row.getColIndexOrThrow("remote_last_update"), Long.parseLong(lastUpdate));
                    } catch (NumberFormatException nfe) {
                        Log.error(TAG_LOG, "Invalid server time " + lastUpdate);
                    }
                }
                // Only a successful send that carried content marks the upload complete; a
                // metadata-only send leaves the upload status as it was.
                if (status.getStatus() == 200 && item instanceof MediaSyncItem && ((MediaSyncItem)item).hasContent()) {
                    row.setField(row.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_COMPLETELY_UPLOADED);
                    row.setField(row.getColIndexOrThrow("dirty_content"), 0L);
                }
                metadataTable.update(row);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot record the items status", e);
        } finally {
            try {
                metadataTable.close();
            } catch (IOException e) {}
        }
        super.setItemsStatus(itemsStatus);
    }

    /**
     * Adds the content uploads of the sync to the source report, as an ItemUploadTask does.
     */
    public void updateSourceReport(GallavioSourceReport sourceReport) {
        for (ItemStatus status : sentContents) {
            // Every entry is reported with the completed status. The failed flag is true for any
            // status other than 200. The key is the local key, as in ItemUploadTask.
            sourceReport.addUploadResult(status.getKey(), MediaMetadata.ITEM_COMPLETELY_UPLOADED,
                    status.getStatus() != 200);
        }
        // Cleared so the next report holds only the uploads of the next sync.
        sentContents.clear();
    }

    // ------------------------------------------------------------ labels

    /**
     * Stores the labels of the source found on the server and the membership of the local items
     * to them. Labels already known (by guid) and memberships already stored are kept.
     *
     * @param labelsWithNames label guid to name
     * @param labelsToItems label guid to the guids of its items
     */
    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
        Table labelsTable = labels.getTable();
        Table membershipTable = labelMembership.getTable();
        try {
            labelsTable.open();
            membershipTable.open();
            for (Map.Entry<Long, String> entry : labelsWithNames.entrySet()) {
                // The guids arrive as numbers and are stored as strings. A label already stored
                // keeps its stored name.
                Long labelId = getLabelId(labelsTable, String.valueOf(entry.getKey()));
                if (labelId == null) {
                    Tuple label = labelsTable.createNewRow();
                    label.setField(label.getColIndexOrThrow("guid"), String.valueOf(entry.getKey()));
                    label.setField(label.getColIndexOrThrow("name"), entry.getValue());
                    label.setField(label.getColIndexOrThrow("dirty"), 0L);
                    label.setField(label.getColIndexOrThrow("synchronized"), 1L);
                    label.setField(label.getColIndexOrThrow("deleted"), 0L);
                    labelsTable.insert(label);
                    labelId = (Long)label.getKey();
                }
                // A label without items still gets its row.
                List<Long> itemGuids = labelsToItems.get(entry.getKey());
                if (itemGuids == null) {
                    continue;
                }
                Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
                for (Long itemGuid : itemGuids) {
                    String luid = getItemLuid(String.valueOf(itemGuid));
                    // The item has no row yet, so the label id is kept under its guid until
                    // addItem stores the item.
                    if (luid == null) {
                        // Joined when the item arrives (addItem)
                        Vector<Long> ids = pendingLabelIds.get(String.valueOf(itemGuid));
                        if (ids == null) {
                            ids = new Vector<Long>();
                            pendingLabelIds.put(String.valueOf(itemGuid), ids);
                        }
                        ids.addElement(labelId);
                    } else if (!isMember(membershipTable, labelId, Long.valueOf(luid))) {
                        operations.addElement(membershipTable.new BulkOperation(Table.OP_INSERT,
                                newMember(membershipTable, labelId, Long.valueOf(luid))));
                    }
                }
                // One bulk call per label. It can be empty when every item is already a member or
                // not yet received.
                membershipTable.bulkOperations(operations);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot store the labels of the source", e);
        } finally {
            try {
                membershipTable.close();
            } catch (IOException e) {}
            try {
                labelsTable.close();
            } catch (IOException e) {}
        }
    }

    private static Tuple newMember(Table membershipTable, Long labelId, Long itemId) {
        Tuple member = membershipTable.createNewRow();
        member.setField(member.getColIndexOrThrow("label_id"), labelId);
        member.setField(member.getColIndexOrThrow("item_id"), itemId);
        // The membership came from the server, so it is stored as synchronized and not dirty.
        member.setField(member.getColIndexOrThrow("dirty"), 0L);
        member.setField(member.getColIndexOrThrow("synchronized"), 1L);
        member.setField(member.getColIndexOrThrow("deleted"), 0L);
        return member;
    }

    /**
     * Adds an item just received from the server to the labels the label scan found it in.
     */
    private void joinPendingLabels(String guid, Long itemId) throws IOException {
        // The entry is removed, so the same pending labels are joined only once.
        Vector<Long> ids = guid != null ? pendingLabelIds.remove(guid) : null;
        if (ids == null) {
            return;
        }
        Table membershipTable = labelMembership.getTable();
        membershipTable.open();
        try {
            for (Long labelId : ids) {
                // Inserted without an isMember check, unlike initializeLabels.
                membershipTable.insert(newMember(membershipTable, labelId, itemId));
            }
        } finally {
            membershipTable.close();
        }
    }

    private Long getLabelId(Table labelsTable, String guid) throws IOException {
        QueryFilter qf = labelsTable.createQueryFilter();
        qf.setValueFilter(labelsTable.getColIndexOrThrow("guid"), true, QueryFilter.EQUAL, guid);
        QueryResult qr = labelsTable.query(qf);
        try {
            // Only the first label with the guid is used.
            return qr.hasMoreElements() ? (Long)qr.nextElement().getKey() : null;
        } finally {
            qr.close();
        }
    }

    private boolean isMember(Table membershipTable, Long labelId, Long itemId) throws IOException {
        QueryFilter qf = membershipTable.createQueryFilter();
        qf.setValueFilter(membershipTable.getColIndexOrThrow("label_id"), true, QueryFilter.EQUAL, labelId);
        qf.setValueFilter(membershipTable.getColIndexOrThrow("item_id"), true, QueryFilter.EQUAL, itemId);
        QueryResult qr = membershipTable.query(qf);
        try {
            return qr.hasMoreElements();
        } finally {
            qr.close();
        }
    }

    // ------------------------------------------------------------ item operations

    /**
     * @return the upload task of the item of this source, queued or running, or null
     */
    public ItemUploadTask getRunningUploadTaskForItem(Tuple item) {
        Object key = item.getKey();
        for (Task t : controller.getNetworkTaskExecutor().getTasks()) {
            if (t instanceof ItemUploadTask) {
                ItemUploadTask task = (ItemUploadTask)t;
                // A task matches only when it has the same Long key and belongs to this very
                // source instance.
                if (key.equals(task.getItemId()) && task.getSyncSource() == this) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Reads the item again from the server and stores its metadata, with its new URLs.
     *
     * @return the item as the server gave it, null if it is no longer there or invalid
     */
    public JSONObject refreshMetadata(Long id, String guid) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Refreshing metadata of item " + id + " guid " + guid);
        }
        JSONArray ids = new JSONArray();
        ids.put(guid);
        SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(controller.getConfiguration());
        // The item is fetched from the server by its guid; an empty answer means the server no
        // longer has it.
        JSONArray items = sapiSyncHandler.getItems(getSourceUri(), getDataTag(), ids, null, null, null).items;
        if (items.length() == 0) {
            Log.error(TAG_LOG, "Item " + guid + " is no longer on the server");
            return null;
        }
        try {
            // The item is built as an update ('U') keyed by the local id, so updateItem rewrites
            // the existing row.
            SapiSyncItem item = createSyncItem(String.valueOf(id), getConfig().getType(), 'U', null,
                                               items.getJSONObject(0), null);
            // Setting the guid makes populateTupleWithMetadata keep it rather than the one in the
            // JSON.
            item.setGuid(guid);
            updateItem(item);
            return items.getJSONObject(0);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid item from the server", e);
            return null;
        }
    }

    /**
     * Refreshes the metadata of the item and gives its transcoded version as the server reports
     * it: "transcoded" {"status": "ready" with "url" and "mimetype", or "inprogress"}; none is
     * N_A.
     */
    public TranscodedVersion refreshMetadataTemporaryInfo(Long id, String guid) {
        JSONObject item = refreshMetadata(id, guid);
        JSONObject xcoded = item != null ? item.optJSONObject("transcoded") : null;
        if (xcoded == null) {
            return TranscodedVersion.N_A;
        }
        // Only the status "inprogress" gives true; "ready", any other status or none gives false.
        // A missing url or mimetype is null.
        return new TranscodedVersion("inprogress".equals(xcoded.optString("status")),
                xcoded.optString("url", null), xcoded.optString("mimetype", null));
    }

    /**
     * @throws StorageLimitException if storing size more bytes in the directory would pass the
     * storage limit of the customization
     */
    public void grantStorageSpaceFor(long size, String directory) throws StorageLimitException {
        controller.getCustomization().getStorageLimit().check(size, directory);
    }

    /**
     * An item whose local file is gone goes back to its remote content; a thumbnail or preview
     * whose file is gone is forgotten, to be created or downloaded again.
     */
    public void restoreLocallyMissingFiles(Tuple item) {
        if (item == null) {
            return;
        }
        // Only paths with the file prefix are checked, so a remote URL or an empty path never
        // counts as missing.
        if (isMissingLocalFile(item, "item_path")) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Local file of item " + item.getKey() + " is missing, restoring it to remote");
            }
            MediaMetadataUtils.restoreItemToRemote(item, metadataTable);
        }
        if (isMissingLocalFile(item, "thumbnail_path")) {
            MediaMetadataUtils.updateItemValue(item, "thumbnail_path", "", metadataTable);
        }
        if (isMissingLocalFile(item, "preview_path")) {
            MediaMetadataUtils.updateItemValue(item, "preview_path", "", metadataTable);
        }
    }

    private boolean isMissingLocalFile(Tuple item, String column) {
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
        if (path == null || !path.startsWith(FILE_PROTOCOL)) {
            return false;
        }
        // exists() is used, so a directory at the path counts as present.
        return !new File(path.substring(FILE_PROTOCOL.length())).exists();
    }
}
