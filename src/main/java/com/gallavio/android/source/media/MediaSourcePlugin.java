/*
 * Base plugin for media sources: it wires the metadata, excluded-metadata and label-membership
 * tables to bus proxies, sets up the media scanner and the file-storage monitor, and keeps
 * per-source thumbnail and temp directories. Local files are turned into metadata rows by
 * fillItemWithMetadata, and thumbnails or previews are then attached either from the platform
 * media provider or by a subclass rendering hook. A lazily built list of monitored directories is
 * seeded from the scan directories and the parents of stored items, and is then extended while the
 * monitor runs. init must run before the thumbnail, preview and monitoring methods, because they
 * read the state it sets up.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.adapter.DeviceAdapter;
import com.gallavio.android.activities.adapter.FoldersAdapter;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.LabelFilter;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.LabelMembershipBusProxy;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.MetadataLabelsProxy;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.order.LocalFirstThenLastModifiedOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.view.DeviceViewBinder;
import com.gallavio.client.ui.view.DeviceViewFactory;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The base createThumbnail(String, ...) hook returns false, so file thumbnails and previews exist
 * only when a subclass overrides it. Each concrete media type must also supply its default store
 * directory, the full-view controller class and its mime/uri support test.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin implements LocalItemMetadataFiller, ThumbnailsFactory {

    private static final String TAG_LOG = MediaSourcePlugin.class.getSimpleName();

    /**
     * Compared against epoch milliseconds in getCreationDate: a parsed creation date earlier than
     * 5000 ms after the epoch is treated as invalid and replaced by the file's last-modified time.
     */
    protected final long INVALID_CREATION_DATE_LIMIT = 5000;

    /**
     * Sizes come from getDimensionPixelSize, so they are pixel values; a field stays 0 when
     * setImageProperties receives a non-positive value for it.
     */
    public static class ImageProperties {
        public int maxWidth;
        public int maxHeight;
        public int minWidth;
        public int minHeight;
        public int pixelsWidth;
        public int pixelsHeight;
        public boolean isDip;
    }

    protected static final String FILE_PROTOCOL = "file://";
    
    /**
     * Created lazily by getMediaMetadata; initPrivateDataDirectory reads this field directly and
     * relies on init having already called getMetadataTable.
     */
    private MediaMetadata mediaMetadata;
    private LabelMembership labelMembership;
    
    /**
     * Static, so one value is shared by every instance of every subclass: the first getter call
     * fills it and later calls reuse it. createThumbnail and createPreview read these fields
     * directly, so init must have run first.
     */
    private static ImageProperties thumbnailProperties = null;
    private static ImageProperties previewProperties = null;

    /**
     * Created in init; getMediaScanner returns null before that.
     */
    private MediaScanner mediaScanner;
    private MediaStorageHandler mediaStorageHandler;
    private BlackListedItemMessageHandler blackListedItemMessageHandler;
    
    /**
     * Set by subclasses; the three values are handed to the media utils in
     * createThumbnailFromMediaProvider to look up the provider's own thumbnail for an item.
     */
    private Uri thumbnailsProviderUri;
    private String thumbnailsProviderItemIdColumn;
    private String thumbnailsProviderDataColumn;

    /**
     * Returned by reference from getInitialImportItems, so callers fill and read this same list.
     */
    private ArrayList<Tuple> initialImportItems = new ArrayList<Tuple>();
    
    /**
     * Stays null until getDirectoriesToMonitor builds it; the add and start methods iterate it, so
     * that call has to come first.
     */
    private Vector<String> monitoredDirectories = null;
    
    public MediaSourcePlugin(int appId, String tag) {
        super(appId, tag);
    }

    public void init(Controller controller) {
        super.init(controller);

        setSourceBarViewClass(AndroidSourceThumbnailsView.class);
        
        // Loading both property sets here fills the static fields that thumbnail and preview
        // creation later read without a null check.
        getThumbnailProperties();
        getPreviewProperties();
        
        //
        // Initialize media scanner
        //
        mediaScanner = new MediaScanner(this, controller);
        
        //
        // Register bus proxies on the metadata and excluded metadata tables
        //
        Table mdt = getMetadataTable();
        // The getMetadataTable call above also creates mediaMetadata lazily, which
        // initPrivateDataDirectory below reads directly, so this must stay before that call.
        Table exmdt = getExcludedMetadataTable();
        // Each table gets its own proxy, so changes to included and excluded items are both
        // forwarded to the bus.
        MetadataBusProxy bpf = new MetadataBusProxy(mdt, this);
        mdt.registerObserver(bpf);
        bpf = new MetadataBusProxy(exmdt, this);
        exmdt.registerObserver(bpf);
        
        //
        // Create all required busProxys
        //
        Table t_membership = getLabelMembership().getTable();
        MetadataLabelsProxy metadataLabelsProxy = new MetadataLabelsProxy(t_membership);
        // The labels proxy watches the metadata table but is built on the membership table, so
        // metadata changes can be reflected in label memberships.
        mdt.registerObserver(metadataLabelsProxy);
        LabelMembershipBusProxy membershipProxy = new LabelMembershipBusProxy(this, t_membership);
        t_membership.registerObserver(membershipProxy);

        initPrivateDataDirectory();
        
        mediaStorageHandler = createMediaStorageHandler();
        // A subclass may return null from createMediaStorageHandler; in that case no storage
        // monitor is started here.
        if (mediaStorageHandler != null) {
            mediaStorageHandler.startFileStorageMonitor();
        }
        
        blackListedItemMessageHandler = new BlackListedItemMessageHandler(this, controller);
        // The handler is registered on the global BusService for blacklisted-item messages, so it
        // receives them from any sender.
        BusService.registerMessageHandler(BlackListedItemMessage.class, blackListedItemMessageHandler);
        
        // Opening and closing each table once creates it if it is missing; a failure is only
        // logged and init still completes.
        try {
            mdt.open();
            mdt.close();
            exmdt.open();
            exmdt.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create metadata tables", ex);
        }
    }

    /**
     * Two independent try blocks, so a failed integrity check does not stop the directory creation
     * that follows.
     */
    public void initPrivateDataDirectory() {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }

        //
        // First of all ensure that metadata has a consistent status. It can be
        // inconsistent when the sd-card is no longer visible and probably when
        // the user remove the current sd-card from the phone.
        //
        try {
            String thumbnailsDirectoryPath = getThumbnailsDirectory();
            FileAdapter dataDir = new FileAdapter(thumbnailsDirectoryPath);
            
            if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                if (!dataDir.exists()) {
                    // Thumbnails are missing, this is by far the simplest way to detect that an sd-card has been changed.
                    resetMetadataThumbnailsPath(mediaMetadata.getMetadataTable());
                    resetMetadataThumbnailsPath(mediaMetadata.getExcludedMetadataTable());
                }
            }
            else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }
        
        // This runs after the check above on purpose: creating the directories first would make
        // the missing-directory test never fire.
        try {
            //
            // Make sure the thumbnails directory exists
            //
            FileAdapter thumbsDir = new FileAdapter(getThumbnailsDirectory());
    
            if (!thumbsDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + thumbsDir.getDirectoryPath());
                }
                thumbsDir.mkdirs();
            }
    
            //
            // Make sure the temp directory exists
            //
            FileAdapter tempDir = new FileAdapter(getTempDirectory());
    
            if (!tempDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + tempDir.getDirectoryPath());
                }
                tempDir.mkdirs();
            }
        } catch (IOException ioe) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
            }
        }
    }

    /**
     * Clears the thumbnail and preview paths of the metadata items that point
     * to local files
     */
    private void resetMetadataThumbnailsPath(Table metadata) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }

        QueryResult result = null;
        try {
            metadata.open();
            QueryFilter filter = new QueryFilter();
            filter.setProjection(new String[] {"id", "thumbnail_path", "preview_path"});
            result = metadata.query(filter);
            while (result.hasMoreElements()) {
                Tuple item = result.nextElement();
                int pathIndex = item.getColIndexOrThrow("thumbnail_path");
                int previewPathIndex = item.getColIndexOrThrow("preview_path");
                String currentPath = item.getStringFieldOrNullIfUndefined(pathIndex);
                String currentPreviewPath = item.getStringFieldOrNullIfUndefined(previewPathIndex);
                Tuple newItem = null;
                if (currentPath != null && currentPath.startsWith(FILE_PROTOCOL)) {
                    // The update row is created at most once per item, so when both paths are
                    // local they are cleared in a single update.
                    newItem = metadata.createNewRow((Long)item.getKey());
                    newItem.setField(pathIndex, "");
                }
                if (currentPreviewPath != null && currentPreviewPath.startsWith(FILE_PROTOCOL)) {
                    if (newItem == null) {
                        newItem = metadata.createNewRow((Long)item.getKey());
                    }
                    newItem.setField(previewPathIndex, "");
                }
                // Rows with no local path are not written back.
                if (newItem != null) {
                    metadata.update(newItem);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", ex);
        } finally {
            
            // Both closes run in finally and swallow errors, so one close failing does not skip
            // the other.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception ex) {}
        
            try {
                metadata.close();
            } catch (Exception ex) {}
        }
    }
        
    /**
     * Overridable factory; init starts the returned handler's monitor when it is not null.
     */
    protected MediaStorageHandler createMediaStorageHandler() {
        return new MediaStorageHandler(getAppContext(), this);
    }
            
    protected SourceConfig createSourceConfig() {
        String sourceUri = customization.getDefaultSourceUri(getId());
        
        SourceConfig sc = new SourceConfig(getTag(), "application/*", sourceUri);
        
        sc.setEncoding("none");
        sc.setSyncMode(customization.getDefaultSourceSyncMode(getId()));
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        sc.setSyncAnchor(anchor);

        return sc;
    }

    /**
     * Setup the media source plugin config starting from the source config.
     *
     * @param sc the source config object.
     */
    protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        MediaSourcePluginConfig smsc = new MediaSourcePluginConfig(getAppContext(), this, customization, configuration);
        smsc.load(sc);
        // The maximum item size comes from getMaxItemSize, which is 0 unless a subclass overrides
        // it.
        smsc.setMaxItemSize(getMaxItemSize());
        return smsc;
    }

    /**
     * Refresh is not supported by media sources.
     */
    public boolean isRefreshSupported(int direction) {
        return false;
    }

    /**
     * Media items can be replaced with smaller streamable versions before sync
     * This option is optional and it can be turned on by the customization.
     */
    public boolean getUseBandwidthSaver() {
        return customization.useBandwidthSaverMedia();
    }

    /**
     * Subclasses override this to set the limit placed in the plugin config; the base value is 0.
     */
    protected long getMaxItemSize() {
        return 0;
    }


    // ---------------------------------------------------
    // --- Media source factory interface implementation
    // ---------------------------------------------------
    
    public MediaOrderedView createSummaryMediaOrderedView(Table table) {
        // The summary view orders local items first, then by last-modified time, using this
        // plugin's label membership.
        return new LocalFirstThenLastModifiedOrderedView(table, getLabelMembership());
    }
    
    // ---------------------------------------------------
    // --- AndroidSourcePlugin methods implementation
    // ---------------------------------------------------
    protected ExternalAppManager createExternalAppManager() {
        return new MediaExternalAppManager(getAppContext(), this);
    }
    
    public MetadataAdapter createMetadataAdapter(Context context, ThumbnailViewFactory thumbnailViewFactory, 
            ThumbnailViewBinder thumbnailViewBinder, Table table) {
        return new MetadataAdapter(context, thumbnailViewFactory, thumbnailViewBinder, table);
    }
    
    public FoldersAdapter createFoldersAdapter(Context context, FolderViewFactory viewFactory, FolderViewBinder viewBinder, Table table) {
        return new FoldersAdapter(context, viewFactory, viewBinder, table);
    }
    
    public DeviceAdapter createDeviceAdapter(Context context, DeviceViewFactory deviceViewFactory, DeviceViewBinder viewBinder, Table table) {
        // The device adapter gets a sub-schema holding only the device_name and _id columns, not
        // the full table schema.
        return new DeviceAdapter(context, deviceViewFactory, viewBinder, table.getSchema().createSubSchema(new String[] {"device_name", "_id"}));
    }
    
    public boolean isMedia() {
        return true;
    }
    
    /**
     * Returns false, so deletes of media items are not propagated.
     */
    public boolean propagatesDeletes() {
        return false;
    }
        
    protected void setThumbnailsProviderUri(Uri thumbnailsProviderUri) {
        this.thumbnailsProviderUri = thumbnailsProviderUri;
    }

    public Uri getThumbnailsProviderUri() {
        return thumbnailsProviderUri;
    }

    protected void setThumbnailsProviderItemIdColumn(String thumbnailsProviderItemIdColumn) {
        this.thumbnailsProviderItemIdColumn = thumbnailsProviderItemIdColumn;
    }

    public String getThumbnailsProviderItemIdColumn() {
        return thumbnailsProviderItemIdColumn;
    }

    protected void setThumbnailsProviderDataColumn(String thumbnailsProviderDataColumn) {
        this.thumbnailsProviderDataColumn = thumbnailsProviderDataColumn;
    }

    public String getThumbnailsProviderDataColumn() {
        return thumbnailsProviderDataColumn;
    }
    
    // -----------------------------------------------------
    // --- AndroidSourcePlugin path getters / setters
    // -----------------------------------------------------

    public String getPrivateDirectory() {
        // Example: with private data directory P and tag T the result is P/T. The thumbnails
        // directory nests inside it as P/T/.thumbnails.
        StringBuffer dataDirectory = new StringBuffer();
        dataDirectory.append(AndroidUtils.getPrivateDataDirectory()).append(FileAdapter.getFileSeparator()).append(getTag());
        return dataDirectory.toString();
    }

    public String getThumbnailsDirectory() {
        StringBuffer thumbnailsDirectoryName = new StringBuffer(getPrivateDirectory());
        thumbnailsDirectoryName.append(FileAdapter.getFileSeparator());
        thumbnailsDirectoryName.append(".thumbnails");
        return thumbnailsDirectoryName.toString();
    }

    public String getTempDirectory() {
        // The temp directory is P/.tmp/T. It sits outside P/T, so it lies outside the private
        // directory that getPrivateDirectory returns.
        StringBuffer tempDirectoryName = new StringBuffer();
        tempDirectoryName.append(AndroidUtils.getPrivateDataDirectory());
        tempDirectoryName.append(FileAdapter.getFileSeparator()).append(".tmp");
        tempDirectoryName.append(FileAdapter.getFileSeparator()).append(getTag());
        return tempDirectoryName.toString();
    }

    // ----------------------------------------------
    // --- Thumbnail and preview properties
    // ----------------------------------------------
    
    private void setThumbnailProperties(int maxWidth, int maxHeight,
                                        int minWidth, int minHeight,
                                        int pixelsWidth, int pixelsHeight,
                                        boolean isDip) {
        // Each call builds a new object and replaces the static one for all instances.
        thumbnailProperties = new ImageProperties();
        setImageProperties(thumbnailProperties,
                           maxWidth, maxHeight,
                           minWidth, minHeight,
                           pixelsWidth, pixelsHeight,
                           isDip);
    }
    
    public ImageProperties getThumbnailProperties() {
        // The six dimension resources are read only while the static field is null; isDip is
        // always false here.
        if (thumbnailProperties == null) {
            setThumbnailProperties(getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width),
                                   getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_height),
                                   getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_min_width),
                                   getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_min_height),
                                   getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                                   getAppContext().getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height),
                                   false);
        }
        return thumbnailProperties;
    }
    
    private void setPreviewProperties(int maxWidth, int maxHeight,
                                      int minWidth, int minHeight,
                                      int pixelsWidth, int pixelsHeight,
                                      boolean isDip) {
        previewProperties = new ImageProperties();
        setImageProperties(previewProperties,
                           maxWidth, maxHeight,
                           minWidth, minHeight,
                           pixelsWidth, pixelsHeight,
                           isDip);
    }
    
    public ImageProperties getPreviewProperties() {
        if (previewProperties == null) {
            setPreviewProperties(getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_max_width),
                                 getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_max_height),
                                 getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_min_width),
                                 getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_min_height),
                                 getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width),
                                 getAppContext().getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height),
                                 false);
        }
        return previewProperties;
    }
    
    private void setImageProperties(ImageProperties properties,
                                    int maxWidth, int maxHeight,
                                    int minWidth, int minHeight,
                                    int pixelsWidth, int pixelsHeight,
                                    boolean isDip) {
    
        // Non-positive values are skipped. Because the target object is freshly created, a skipped
        // field stays 0; for example, maxWidth 0 leaves properties.maxWidth at 0.
        if ((maxWidth > 0)) {
            properties.maxWidth = maxWidth;
        }
        if ((maxHeight > 0)) {
            properties.maxHeight = maxHeight;
        }
        
        if ((minWidth > 0)) {
            properties.minWidth = minWidth;
        }
        if ((minHeight > 0)) {
            properties.minHeight = minHeight;
        }
        if ((pixelsWidth > 0)) {
            properties.pixelsWidth = pixelsWidth;
        }
        if ((pixelsHeight > 0)) {
            properties.pixelsHeight = pixelsHeight;
        }
        // isDip is copied with no check, unlike the size fields.
        properties.isDip = isDip;
    }
    
    /**
     * Gets the MediaScanner for this source plugin
     * @return the media scanner created in init
     */
    public MediaScanner getMediaScanner() {
        return mediaScanner;
    }
    
    public MediaStorageHandler getMediaStorageHandler() {
        return mediaStorageHandler;
    }

    public void reset() {
        // Resets the superclass first, then empties the thumbnails and temp directories (creating
        // them if missing), then clears both metadata tables.
        super.reset();
        resetDirectory(getThumbnailsDirectory());
        resetDirectory(getTempDirectory());
        resetTable(getMetadataTable());
        resetTable(getExcludedMetadataTable());
    }

    private void resetDirectory(String directory) {
        
        try {
            // Builds ever longer prefixes of the path one element at a time. Missing prefixes are
            // created, and only the final, already existing directory is emptied.
            String[] elements = StringUtil.split(directory, FileAdapter.getFileSeparator() + "");
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < elements.length; ++i) {
                String element = elements[i];
                if (buffer.length() > 0) {
                    buffer.append(FileAdapter.getFileSeparator());
                }
                buffer.append(element);
                String dirPath = buffer.toString();
                // Skips prefixes of length 0 or 1, so the bare root separator is never created or
                // listed.
                if (dirPath.length() > 1) { // Ignore the special case where filename = "/"
                    FileAdapter dir = new FileAdapter(dirPath);
                    // A directory that had to be created is empty anyway, so only an existing last
                    // element needs its children deleted.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else if (i == elements.length - 1){
                        // This is the last element in the path so we should
                        // erase the content of the directory
                        Enumeration children = dir.list(false);
                        while (children.hasMoreElements()) {
                            String child = (String) children.nextElement();
                            FileAdapter childFileAdapter = new FileAdapter(dirPath + FileAdapter.getFileSeparator() + child);
                            // A failed delete is logged and the loop moves on, so one stuck file
                            // does not block clearing the others.
                            try {
                                childFileAdapter.delete();
                                childFileAdapter.close();
                            } catch (IOException ioe) {
                                // Log an error and continue with the next file
                                Log.error(TAG_LOG, "Cannot remove file ", ioe);
                            }
                        }
                    }
                    dir.close();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset directory: " + directory, ex);
        }
    }

    private void resetTable(Table table) {
        try {
            // The table is opened before reset and always closed in finally; a close error is
            // ignored.
            table.open();
            table.reset();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
        } finally {
            try {
                table.close();
            } catch (IOException ioe1) {
                // Ignore
            }
        }
    }
    
    /**
     * @return the metadata table containing only no excluded items
     */
    public Table getMetadataTable() {
        return getMediaMetadata().getMetadataTable();
    }

    /**
     * @return the metadata table containing only excluded items
     */
    public Table getExcludedMetadataTable() {
        return getMediaMetadata().getExcludedMetadataTable();
    }

    public MediaMetadata getMediaMetadata() {
        // Lazy creation goes through the overridable createMediaMetadata, so subclasses can supply
        // their own metadata object.
        if (mediaMetadata == null) {
            mediaMetadata = createMediaMetadata();
        }
        return mediaMetadata;
    }
    
    protected MediaMetadata createMediaMetadata() {
        return new MediaMetadata(this);
    }

    /**
     * Builds a new object on every call; unlike getMediaMetadata, the result is not cached.
     */
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MediaMetadataVersion2(this);
    }
    
    // -------------------------------------------------------
    // --- Labels membership table
    // -------------------------------------------------------
    public LabelMembership getLabelMembership() {
        // Lazily created through the overridable createLabelsMembership and then reused; init and
        // the label methods all share this one instance.
        if (labelMembership == null) {
            labelMembership = createLabelsMembership();
        }
        return labelMembership;
    }
    
    protected LabelMembership createLabelsMembership() {
        return new LabelMembership(this);
    }
    
    // -------------------------------------------------------
    // --- Methods defined in ThumbnailsFactory interface
    // -------------------------------------------------------
    /**
     * Creates the thumbnail of the given item and, if created, stores its
     * path in the item.
     */
    public void createThumbnail(Tuple item, boolean isDigitalLife) {
        
        // The id and item_path columns must exist, because getColIndexOrThrow is used; item_path
        // is read with getStringField, so it is expected to be set.
        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnail for item " + itemPath);
        }
        
        if (itemPath.startsWith(FILE_PROTOCOL)) {
            itemPath = itemPath.substring(FILE_PROTOCOL.length());
        }
        
        StringBuffer id = new StringBuffer();
        id.append(itemId);
        // The file name key is the item id, plus "_excluded" for items that are not digital life.
        // For example, item 42 gives "42" or "42_excluded", so included and excluded copies never
        // share a thumbnail file.
        if (!isDigitalLife) {
            id.append("_excluded");
        }
        
        // The cast requires the sync source to be a GallavioMediaSyncSource, which composes the
        // full thumbnail file name from the key.
        GallavioMediaSyncSource syncSource = (GallavioMediaSyncSource)getSyncSource();
        String thumbFileName = syncSource.composeThumbnailFullName(id.toString());
        
        // Uses the static thumbnail pixel size and crops to a square; the base hook returns false
        // unless a subclass overrides it.
        boolean thumbCreated = createThumbnail(itemPath, thumbFileName, thumbnailProperties.pixelsWidth, thumbnailProperties.pixelsHeight, true);
        if (thumbCreated) {
            item.setField(item.getColIndexOrThrow("thumbnail_path"), FILE_PROTOCOL + thumbFileName);
        }
    }

    public boolean createThumbnailFromMediaProvider(Tuple item) {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnailFromMediaProvider");
        }
        
        // Provider thumbnails are skipped for this single device model, and the method returns
        // false.
        if ("LT15i".equalsIgnoreCase(devInfo.getDeviceModel())) {
           // Media provider thumbnails are not used on this device model
           return false; 
        }        
        
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        long itemProviderId = mediaUtils.getMediaItemIdFromProvider(this.getProviderUri(), MediaMetadataUtils.getItemPath(item));
        // -1 means the provider has no entry for the item path, so no provider thumbnail is looked
        // up.
        if (itemProviderId != -1) {
            String mediaProviderThumbnailPath = mediaUtils.getMediaProviderThumbnailPath(itemProviderId,
                                                                                         getThumbnailsProviderUri(),
                                                                                         getThumbnailsProviderItemIdColumn(),
                                                                                         getThumbnailsProviderDataColumn());
            if ((mediaProviderThumbnailPath != null) && mediaProviderThumbnailPath.endsWith(".jpg")) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Using media provider thumbnail");
                }
                item.setField(item.getColIndexOrThrow("thumbnail_path"), "provider://" + itemProviderId);
                return true;
            }
        }
        return false;
    }
    
    public void createPreview(Tuple item, boolean isDigitalLife) {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }
        
        // Same key scheme as createThumbnail (id, plus "_excluded" when not digital life), but
        // named by composePreviewFullName.
        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));

        if (itemPath.startsWith(FILE_PROTOCOL)) {
            itemPath = itemPath.substring(FILE_PROTOCOL.length());
        }
        
        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (!isDigitalLife) {
            id.append("_excluded");
        }

        GallavioMediaSyncSource syncSource = (GallavioMediaSyncSource)getSyncSource();
        String previewFileName = syncSource.composePreviewFullName(id.toString());

        // Uses the static preview pixel size and does not crop, so the preview keeps the source's
        // aspect ratio.
        boolean previewCreated = createThumbnail(itemPath, previewFileName, previewProperties.pixelsWidth, previewProperties.pixelsHeight, false);
        if (previewCreated) {
            item.setField(item.getColIndexOrThrow("preview_path"), FILE_PROTOCOL + previewFileName);
        }
    }

    /**
     * This method can be overridden to customize the details of adding plugin
     * specific metadata to the item
     * @param item the item to fill
     */
    public void addSpecificMetadata(Tuple item) {
        
    }

    // --------------------------------------------------------------
    // --- Methods defined in LocalItemMetadataFiller interface
    // --------------------------------------------------------------
    /**
     * @return the callback that will be notified on metadata commit, or null if no notifications are required.
     */
    public MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNew, boolean contentHasChanged) {
        
        // Only new items get initial values: empty thumbnail, preview and remote URL, zeroed
        // status flags, and a creation date, mime type and parent folder derived from the file.
        if (isNew) {
            item.setField(item.getColIndexOrThrow("thumbnail_path"), "");
            item.setField(item.getColIndexOrThrow("preview_path"), "");
            item.setField(item.getColIndexOrThrow("item_remote_url"), "");
            item.setField(item.getColIndexOrThrow("creation_date"), getCreationDate(file));
            item.setField(item.getColIndexOrThrow("upload_content_status"), 0L);
            item.setField(item.getColIndexOrThrow("synchronized"), 0L);
            item.setField(item.getColIndexOrThrow("deleted"), 0L);
            item.setField(item.getColIndexOrThrow("mime"), getMimeType(file));
            // Falls back to -1 when no offline folder exists.
            item.setField(item.getColIndexOrThrow("parent_folder_id"), getParentFolderId());
        }
        
        // dirty_content is set for new or changed content but never cleared here, so an earlier
        // flag survives a metadata-only refresh.
        if (isNew || contentHasChanged) {
            item.setField(item.getColIndexOrThrow("dirty_content"), 1L);
        }
        // These fields are refreshed on every call from the current file. dirty is always set to 1
        // and item_remote_dirty to 0.
        item.setField(item.getColIndexOrThrow("name"), file.getName());
        item.setField(item.getColIndexOrThrow("item_path"), FILE_PROTOCOL + file.getPath());
        item.setField(item.getColIndexOrThrow("last_modified"), file.lastModified());
        item.setField(item.getColIndexOrThrow("modification_date"), file.lastModified());
        item.setField(item.getColIndexOrThrow("size"), file.length());
        item.setField(item.getColIndexOrThrow("dirty"), 1L);
        item.setField(item.getColIndexOrThrow("item_remote_dirty"), 0L);

        // Null tells the caller that no commit notification is wanted.
        return null;
    }

    // --------------------------------------------------------------
    // --- Private methods 
    // --------------------------------------------------------------

    /**
     * Subclasses override this method to create the thumbnail.
     * @param inFile the source file
     * @param outFile the thumbnail file to create
     * @return true if the thumbnail has been created
     */
    protected boolean createThumbnail(String inFile, String outFile, int width, int height, boolean cropToSquare) {
        return false;
    }

    protected long getItemIdForMediaProvider(Tuple item) {
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        if (itemPath.startsWith(FILE_PROTOCOL)) {
            itemPath = itemPath.substring(FILE_PROTOCOL.length());
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Requiring media provider id for item " + itemPath);
        }
        AndroidMediaUtils utils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        long id = utils.getMediaItemIdFromProvider(getProviderUri(), itemPath);
        return id;
    }
    
    /**
     * Verifies whether the file stored in the file system is different from the
     * file stored in our internal storage based on our cached item size information
     * @return true if the actual item is different from our item (not the metadata)
     */
    public boolean isLocalFileUpdated(String current, Tuple ours) {
        // Compares sizes only. For example, a stored 1000 bytes against 1024 on disk gives true,
        // while an edit that keeps the size gives false, and so does a missing file.
        boolean local_modified = false;
        File f = new File(current);
        if (f.exists()) {
            long oldSize = 0;
            long currentSize = 0;
            
            currentSize = f.length();
            oldSize = ours.getLongField(ours.getColIndexOrThrow("size"));
            local_modified = currentSize != oldSize;
            
            if (Log.isLoggable(Log.INFO)) {
                if (local_modified) {
                    Log.info(TAG_LOG, "File content has been updated: itemPath="+current+" oldSize="+oldSize+" newSize="+currentSize);
                }
            }
        }
        return local_modified;
    }

    public int getNumberOfItemsToImportOnFirstScan() {
        // Subclasses override this; the base imports 0 items on the first scan.
        return 0;
    }
    
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return true;
    }
    
    public ArrayList<Tuple> getInitialImportItems() {
        return initialImportItems;
    }
    
    // ---------------------------------------------------------
    // --- Methods related to the management of labels
    // ---------------------------------------------------------

    public Vector<Label> getLabelsForSource() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Loading labels for source " + getTag());
        }
        
        // Returns an empty vector when no label matches or when any step fails, because errors are
        // only logged.
        Vector<Label> entries = new Vector<Label>();

        SQLiteTable labelsTable = (SQLiteTable)controller.getLabels().getTable();
        String filterQuery = controller.getLabels().getJoinedLabelMembershipAndMetadata(this);
        
        SQLiteTable membershipTable = (SQLiteTable)getLabelMembership().getTable();
        SQLiteTable metadataTable = (SQLiteTable)getMetadataTable();
        
        try {
            labelsTable.open();
            membershipTable.open();
            metadataTable.open();
            // Attach source membership and metadata tables
            labelsTable.execSQL("ATTACH \"" + membershipTable.getDbPath() + "\" AS attached_membership;");
            labelsTable.execSQL("ATTACH \"" + metadataTable.getDbPath() + "\" AS attached_metadata;");

            Cursor cursor = labelsTable.rawQuery(new String[] { "_id", "guid", "name" }, 
                                                 null, null, null,
                                                 filterQuery,
                                                 null, null,
                                                 "name ASC", null, // Order by name ascending
                                                 true); // Distinct rows only

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    
                    // Columns 0, 1 and 2 follow the projection order: _id, guid, name.
                    Label item = new Label(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                    // Show the number of items of the label in its display name
                    LabelFilter filter = new LabelFilter(item, getLabelMembership());
                    // The display name adds the label's item count; for example, label Holidays
                    // with 12 items becomes "Holidays (12)".
                    item.setDisplayName(item.getName() + " (" + filter.getItemNumber() + ")");
                    
                    entries.add(item);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            
            // Detach source membership and metadata tables
            labelsTable.execSQL("DETACH attached_membership;");
            labelsTable.execSQL("DETACH attached_metadata;");
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to attach table", ex);
        } finally {
            // Closed in the reverse order of opening, even after a failure.
            membershipTable.close();
            metadataTable.close();
            labelsTable.close();
        }

        return entries;
    }

    private Object getCreationDate(File file) {
        // Starts from the file's last-modified time and replaces it with the EXIF DateTime when
        // that attribute is present and parses.
        long firstSync = file.lastModified();
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            if (exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);

                // EXIF dates look like "2012:05:14 10:30:00"; removing colons and quotes and
                // turning the space into T gives "20120514T103000" for DateUtil.parseDateTime.
                exifDate = StringUtil.replaceAll(exifDate, ":", "");
                exifDate = StringUtil.replaceAll(exifDate, "'", "");
                exifDate = StringUtil.replaceAll(exifDate, " ", "T");
                
                Calendar creationDateCalendar = DateUtil.parseDateTime(exifDate);
                // Cancel milliseconds
                creationDateCalendar.set(Calendar.MILLISECOND, 0);
                firstSync = creationDateCalendar.getTime().getTime();
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot parse EXIF creation date " + file.lastModified());
            }
        }
        
        // Guards against EXIF dates that parse to near-epoch values; these also fall back to
        // last-modified.
        if (firstSync < INVALID_CREATION_DATE_LIMIT) {
            firstSync = file.lastModified();
        }
        
        return firstSync;
    }

    private String getMimeType(File file) {
        MimeTypeMap mine = PlatformFactory.createMimeTypeMap();
        // The mime type comes only from the file name's extension, not from the file content.
        return mine.getMimeTypeFromExtension(mine.getFileExtensionFromUrl(file.getName()));
    }

    private Long getParentFolderId() {
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        return offlineFolder != null ? offlineFolder.getId() : -1;
    }
    
    /**
     * Base returns a new empty vector; subclasses override to name the directories to scan.
     */
    public Vector<String> getDirectoriesToScan() {
        return new Vector<String>();
    }
    
    public Vector<String> getDirectoriesToMonitor() {
        
        // Built once and cached. Later add methods mutate this same vector, so callers holding it
        // see the additions.
        if (monitoredDirectories == null) {
            // Seeded with the scan directories, then extended with the parent directory of every
            // item in the metadata table.
            monitoredDirectories = getDirectoriesToScan();
            
            QueryResult res = null;
            Table metadataTable = getMetadataTable();
            try {
                metadataTable.open();
                QueryFilter queryFilter = new QueryFilter();
                String[] projection = new String[]{"name", "size", "item_path"};
                queryFilter.setProjection(projection);
                res = metadataTable.query(queryFilter);
    
                while (res.hasMoreElements()) {
                    Tuple metadatas = res.nextElement();
                    // Each row adds its parent directory without restarting the monitor, since the
                    // list is still being built.
                    addToMonitoredDirectoryForItem(metadatas);
                }
            } catch (IOException ioe) {
            } finally {
                try {
                    res.close();
                } catch (Exception ex) {}
                try {
                    metadataTable.close();
                } catch (Exception ex) {}            
            }
        }
        
        return monitoredDirectories;
    }
    
    private void addToMonitoredDirectoryForItem(Tuple item) {
        
        // itemPath is of the form file://<path_to_file>
        String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if ((itemPath != null) && itemPath.startsWith(FILE_PROTOCOL)) {
            File file = new File(itemPath.replace(FILE_PROTOCOL, ""));
            addParentToMonitoredDrectory(file, false);
        }
    }
    
    /**
     * Public variant: adds the parent directory and restarts the storage monitor.
     */
    public void addParentToMonitoredDrectory(File file) {
        addParentToMonitoredDrectory(file, true);
    }
    
    private void addParentToMonitoredDrectory(File file, boolean startMonitor) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Finding parent of " + file.getPath() + file.getName() + " and adding to monitored directories");
        }
        
        try {
            // The parent counts as monitored when some monitored dir, joined with the file name,
            // resolves to the same canonical path. Both sides go through
            // convertToLegacyEmulatedPath so that different mount spellings compare equal; for
            // example, dir D and file D/a.jpg match.
            String filePath = MediaMetadataUtils.convertToLegacyEmulatedPath(file.getCanonicalPath());
            for (String dir : monitoredDirectories) {
                File directory = new File(dir, file.getName());
                String dirPath = MediaMetadataUtils.convertToLegacyEmulatedPath(directory.getCanonicalPath());
                if (filePath.equals(dirPath)) {
                    // Already monitoring parent directory
                    return;
                }
            }
            // Only existing files add their parent, and the parent is stored as returned by
            // getParent, not canonicalized.
            if (file.exists()) {
                monitoredDirectories.add(file.getParent());
                if (startMonitor) {
                    mediaStorageHandler.startFileStorageMonitor();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to add monitored directory", ex);
        }
    }
    
    /**
     * Adds parents for all items first, then restarts the monitor once instead of once per item.
     */
    public void startFileStorageMonitorForItems(Collection<Tuple> items) {
        for (Tuple item : items) {
            addToMonitoredDirectoryForItem(item);
        }
        mediaStorageHandler.startFileStorageMonitor();
    }
    
    public void startFileStorageMonitorForDirectory(String directoryPath) {
        
        File file = new File(directoryPath);
        if (file.exists()) {
            try {
                // Unlike the item case, the directory itself is compared and stored, in canonical
                // legacy form.
                String filePath = MediaMetadataUtils.convertToLegacyEmulatedPath(file.getCanonicalPath());
                for (String dir : monitoredDirectories) {
                    File directory = new File(dir);
                    String dirPath = MediaMetadataUtils.convertToLegacyEmulatedPath(directory.getCanonicalPath());
                    if (filePath.equals(dirPath)) {
                        // Already monitoring this directory
                        return;
                    }
                }
                monitoredDirectories.add(filePath);
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to add monitored directory", ex);
            }
            // Reached after an add, or after a canonicalization error; a directory that is already
            // monitored returns earlier, without restarting the monitor.
            mediaStorageHandler.startFileStorageMonitor();
        }
    }

    public Vector<String> getStoragesToMonitor() {
        // Always a single entry: the SD card root reported by the platform.
        String root = PlatformFactory.createFileSystemInfo().getSDCardRoot();
        Vector<String> storagePathRoots = new Vector<String>();
        storagePathRoots.add(root);
        return storagePathRoots;
    }
    
    protected boolean ensureDirectoryCreation(File directory) {
        // Returns true when the directory already exists; otherwise returns the result of mkdirs.
        return !directory.exists() ? directory.mkdirs() : true;
    }
    
    public abstract String getDefaultStoreToDirectory();
    
    protected abstract Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass();
    
    public abstract boolean isMimeTypeOrUriSupported(String mimeType, String uri);
}
