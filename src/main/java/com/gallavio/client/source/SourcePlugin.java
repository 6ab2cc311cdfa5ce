package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ItemsIgnoredNotification;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.SourceBarViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

/**
 * This class represents a data source. A data source builds the interface to
 * manage the data and the configuration for synchronizing the data. Each data
 * source is supposed to access a specific SyncSource.
 */
public abstract class SourcePlugin {
    
    /**
     * The simple class name is used as the log tag, so every log line from this class and its
     * subclasses carries the same tag.
     */
    private static final String TAG_LOG = SourcePlugin.class.getSimpleName();

    /**
     * A protected reference to the global Controller.
     */
    protected Controller controller;
    /**
     * A protected reference to the Localization class.
     */
    protected Localization localization;
    /**
     * A protected reference to the Customization class.
     */
    protected Customization customization;
    /**
     * A protected reference to the Configuration class.
     */
    protected Configuration configuration;
    /**
     * A protected reference to the DeviceInfo handling the different platform information
     */
    protected DeviceInfo devInfo;
    /**
     * The label of the source, for presentation purposes only.
     */
    private String label;
    /**
     * The position where this plugin is located in the UI.
     */
    private int uiSourceIndex;
    /**
     * The class of the SourceBarViewController.
     */
    protected Class sourceBarViewControllerClass = null;
    /**
     * The class of the SourceBarView.
     */
    protected Class sourceBarViewClass = null;
    /**
     * The class of the ThumbnailView for being used in a SourceBarView.
     */
    protected Class summaryThumbnailViewClass = null;
    /**
     * The class of the ThumbnailView for being used in a SourceDetailedMediaWidget.
     */
    protected Class detailedThumbnailViewClass = null;
    /**
     * The class of the OpenItemScreenController for a source.
     */
    protected Class openItemScreenControllerClass = null;
    /**
     * The class of the detailed widget for a source.
     */
    protected Class sourceDetailedWidgetClass = null;
    /**
     * The class of the selective upload widget for a source.
     */
    protected Class selectiveUploadWidgetClass = null;
    /**
     * An instance of a class responsible for opening items stored in this
     * source according to a platform specific method.
     */
    private OpenItemScreenController openItemScreenController;
    /**
     * An instance of a class responsible for playing items stored in this
     * source using a platform specific method.
     */
    private ItemPlayer player;
    /**
     * The identification of the source for SAPI
     */
    private String sapiDataType;
    /** 
     * The configuration for this source.
     */
    private SourcePluginConfig config;
    /**
     * Flag indicating if this source must appear in the navigation bar. The
     * default is true which means that the source appears in the navigation bar.
     */
    private boolean addToNavigationBar = true;
    /**
     * The ExternalAppManager for external application requests
     */
    private ExternalAppManager appManager;
    /**
     * The associated SyncSource for this data source
     */
    private SyncSource syncSource;
    /**
     * The monitor for the refreshes
     */
    private SourceRefreshMonitor refreshMonitor;
    /**
     * Default MIME type of the source
     */
    private String defaultMimeType = null;
    
    /**
     * Internal identifier of the plugin
     */
    private int id;
    /**
     * Tag of the source. This is set at creation and cannot be changed
     */
    private String tag;
    /**
     * Create a new SourcePlugin 
     */
    public SourcePlugin(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    /**
     * Order matters here. The localization, customization and configuration fields must be set
     * before the label, the UI index and the player are built. The SourceConfig from
     * createSourceConfig is passed to both setupSourcePluginConfig and setupSyncSource, so
     * subclasses receive the same instance.
     */
    public void init(Controller controller) {
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        // devInfo comes from the configuration, so the configuration must be assigned first.
        devInfo = configuration.getDeviceInfo();
        // The label relies on getTag(), which returns the tag fixed in the constructor, so the
        // constructor must run before init.
        label = localization.getLanguageWithSource("type", getTag());
        // This default position can be replaced later through setUiSourceIndex.
        uiSourceIndex = getSourcePosition(getId(), customization);
        SourceConfig sc = createSourceConfig();
        config = setupSourcePluginConfig(sc);
        // A subclass may return null here; isWorking() then reports false for the whole plugin.
        syncSource = setupSyncSource(sc);
        // These factory methods run only from init, so overriding them has no effect on a plugin
        // that has already been initialised.
        appManager = createExternalAppManager();
        player = createItemPlayer();
        // The monitor is given this plugin, so it is created last, after every other field is set.
        refreshMonitor = new SourceRefreshMonitor(this);
    }
    
    /**
     * Returns a reference to the folders source; that is the source managing all
     * the folders
     */
    protected Folders getFolders() {
        // Assumes the plugin manager has a folders source. A null from either call would raise
        // NullPointerException here.
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }
    /**
     * @return a source config instance for the source plugin.
     */
    protected abstract SourceConfig createSourceConfig();
    
    /**
     * Chance to set up specific configuration for the source.
     * @param sourceConfig the source config created by createSourceConfig()
     */
    protected abstract SourcePluginConfig setupSourcePluginConfig(SourceConfig sourceConfig);
        
    /**
     * Sets up an instance of the SyncSource associated with the source plugin
     */
    protected abstract SyncSource setupSyncSource(SourceConfig sourceConfig);
    
    /**
     * @return true if the source supports empty items false otherwise
     * By default empty items are supported. If the source does not support empty items, 
     * it must override this method returning false.
     */
    public boolean supportsEmptyItems() {
        return true;
    }
    
    /**
     * @return true if the source supports excluded items false otherwise
     * By default excluded items are supported. If the source does not support excluded items, 
     * it must override this method returning false.
     */
    public boolean supportsExcludedItems() {
        return true;
    }
    
    /**
     * Gets the source tag. It is a short tag for the source to be used as identifier.
     * @return the source tag
     */
    public String getTag() {
        return tag;
    }
    /**
     * Returns the internal identifier of the plugin.
     */
    public int getId() {
        return id;
    }
    
    /**
     * @return the source configuration
     */
    public SourcePluginConfig getConfig() {
        return config;
    }
    
    /**
     * Set the source configuration
     * @param config the source configuration
     */
    public void setConfig(SourcePluginConfig config) {
        this.config = config;
    }
    
    /**
     * @return true if the source can sync media files
     * @deprecated use isMedia() instead
     */
    @Deprecated
    public boolean getIsMedia() {
        return isMedia();
    }

    /**
     * @return true if the source can sync media files
     */
    public boolean isMedia() {
        return false;
    }

     /**
     * Return if the plugin's source uses the bandwidth saver functionality.
     */
    public boolean getUseBandwidthSaver() {
        return false;
    }

    /**
     * Return if the plugin's source supports selective upload.
     */
    public boolean getSupportsSelectiveUpload() {
        return false;
    }

     /**
     * Return if the plugin's source requires the selection of a download location.
     */
    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }

    /**
     * Return if the plugin's source supports the multi-select and therefore
     * the array style operation (delete, share, etc)
     */
    public boolean supportsMultiSelect() {
        return false;
    }

    /**
     * @return true if the media files managed by the source can be played
     * within the application. Default value is false.
     */
    public boolean isSourcePlayable() {
        return false;
    }

     /**
     * @return true if the media files managed by the source can be played
     * within the application taking into account the codec of the item
     * Default value is true.
     */
    public boolean isCodecSupported(String codec) {
        return true;
    }
    
    /**
     * @return true if the media files managed by the source can be played
     * within the application in multi selection mode. Default value is false.
     */
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    /**
     * @return true if the media files managed by the source can be shared
     */
    public boolean isSourceSharable() {
        return true;
    }

    /**
     * @return true if this source must appear in the navigation bar
     */
    protected boolean isAddToNavigationBar() {
        return addToNavigationBar;
    }
    
    /**
     * @param addToNavigationBar true if this source must appear in the
     * navigation bar, false otherwise.
     */
    protected void setAddToNavigationBar(boolean addToNavigationBar) {
        this.addToNavigationBar = addToNavigationBar;
    }

    /**
     * Chance for subclasses to return a platform specific instance of an ItemPlayer.
     * It will be called exactly once during the instance initialization. The default
     * implementation returns an instance of NoItemPlayer.
     */
    protected ItemPlayer createItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }
    
    /**
     * Gets a reference to the ItemPlayer
     */
    public ItemPlayer getItemPlayer() {
        return player;
    }
    
    /**
     * Chance for subclasses to return a platform specific instance of an ExternalAppManager.
     * Subclasses having external apps should override this method to provide an 
     * instance of their manager.
     * It will be called exactly once during the instance initialization.
     * @return an instance of a ExternalAppManager for this instance or null
     * if the source does not have external apps
     */
    protected ExternalAppManager createExternalAppManager() {
        return null;
    }

    /**
     * @return true if the given item can be played with the built-in player 
     */
    public boolean isItemPlayable(FileLocation itemLocation) {
        return isSourcePlayable();
    }
    
    /**
     * Sets the index/position of the source in the UI.
     *
     * @param idx index of the source in the UI
     */
    public void setUiSourceIndex(int idx) {
        this.uiSourceIndex = idx;
    }

    /**
     * Returns the UI source index of the source set either by the plugin itself
     * or using the information into the client customization object.
     * 
     * @return real index of the source, as set by setUiSourceIndex
     */
    public int getUiSourceIndex() {
        return uiSourceIndex;
    }

    /**
     * Sets the ExternalAppManager
     * @param manager the ExternalAppManager
     */
    public void setAppManager(ExternalAppManager manager) {
        this.appManager = manager;
    }
    
    /**
     * Gets the ExternalAppManager
     * @return the application manager or null if this source does not support
     * external applications for managing media items
     */
    public ExternalAppManager getAppManager() {
        return appManager;
    }
    
    /**
     * Set the plugin's sync source
     */
    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    /**
     * Get the plugin's sync source
     */
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Gets the label of the plugin. It is the source category (image, video...)
     */
    public String getLabel() {
        return label;
    }

     /**
     * Indicates if the source plugin has a working sync source
     * This method does not account any error that may happen while the sync
     * is running.
     * @return true if the sync source is available
     */
    public boolean isWorking()
    {
         // Only checks that a sync source exists. Errors during a sync do not change this result.
         return (syncSource != null);
    }

    /**
     * Set the class of the SourceBarView associated with the source.
     */
    protected void setSourceBarViewClass(Class sourceBarViewClass) {
        this.sourceBarViewClass = sourceBarViewClass;
    }

    /**
     * 
     * @return true if the plugin provides an implementation for the
     * SourceBarView, false otherwise
     */
    public boolean hasSourceBarView() {
        // A false result means createSourceBarView will throw.
        return sourceBarViewClass != null;
    }

    /**
     * Set the class of the ThumbnailView for being used in a SourceBarView.
     */
    protected void setSummaryThumbnailViewClass(Class thumbnailViewClass) {
        this.summaryThumbnailViewClass = thumbnailViewClass;
    }

    /**
     * Set the class of the ThumbnailView for being used in a SourceDetailedMediaWidget.
     */
    protected void setDetailedThumbnailViewClass(Class thumbnailViewClass) {
        this.detailedThumbnailViewClass = thumbnailViewClass;
    }

    /**
     * Set the class of the SourceBarViewController associated with the source
     */
    protected void setSourceBarViewControllerClass(Class sourceBarViewControllerClass) {
        this.sourceBarViewControllerClass = sourceBarViewControllerClass;
    }

    /**
     * Set the class used to create the source UI widget.
     */
    protected void setSourceDetailedWidgetClass(Class detailedViewClass) {
        this.sourceDetailedWidgetClass = detailedViewClass;
    }
    
    /**
     * 
     * @return the class used to create the source widget. This is used by the default implementation
     * of createSourceDetailedWidget method.
     */
    public Class getSourceDetailedWidgetClass() {
        return sourceDetailedWidgetClass;
    }

    /**
     * Set the class used to create the source selective upload widget.
     */
    protected void setSelectiveUploadWidgetClass(Class selectiveUploadViewClass) {
        this.selectiveUploadWidgetClass = selectiveUploadViewClass;
    }

    /** Return the class of the widget for selective upload.  */
    public Class getSelectiveUploadWidgetClass() {
        return selectiveUploadWidgetClass;
    }

    /**
     * Set the class of the OpenItemScreenController associated with the source
     */
    protected void setOpenItemScreenControllerClass(Class openItemScreenControllerClass) {
        this.openItemScreenControllerClass = openItemScreenControllerClass;
    }

    /**
     * Set the data type that identifies this source when interacting with SAPI
     */
    protected void setSapiDataType(String sapiDataType) {
        this.sapiDataType = sapiDataType;
    }

    /**
     * Get the data type that identifies this source when interacting with SAPI
     */
    public String getSapiDataType() {
        return sapiDataType;
    }

    /**
     * Performs custom preparation required for a refresh and returns the
     * sync mode to use for it.
     * 
     * @param direction the refresh direction, either 0 (refresh from server)
     * or 1 (refresh from client)
     * 
     * @return the sync mode for the refresh
     * 
     * @throws IllegalArgumentException if the direction is invalid
     */
    public int prepareRefresh(int direction) {
        // Maps the refresh direction to a sync mode: 0 gives 205 and 1 gives 203. Any other value
        // is rejected before a mode is chosen, so callers never get a default.
        int syncMode;
        switch(direction) {
            case 0:
                syncMode = 205;
                break;
            case 1:
                syncMode = 203;
                break;
            default:
                // isRefreshSupported rejects the same values, so a direction it accepts never
                // reaches this throw unless a subclass changes one method but not the other.
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }
        return syncMode;
    }

    /**
     * Tells if the plugin supports refreshes in a given direction.
     * 
     * @param direction the refresh direction, either 0 (refresh from server)
     * or 1 (refresh from client)
     * 
     * @return true if refreshes are supported in the given direction, false otherwise
     * 
     * @throws IllegalArgumentException if the direction is invalid
     */
    public boolean isRefreshSupported(int direction) {
        // Both valid directions are accepted by default. Subclasses may override this to refuse
        // one, and should keep prepareRefresh consistent with it.
        switch (direction) {
            case 0:
            case 1:
                return true;
            default:
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }
    }

    /**
     * Unlike the controller factories, which return null, this method never returns null. It
     * either produces a view or throws IllegalStateException, carrying the cause when one is
     * known.
     */
    public SourceBarView createSourceBarView(Widget parent) {
        SourceBarView tv = null;
        String exceptionCause = null;
        if (sourceBarViewClass != null) {
            try {
                tv = createSourceBarViewNewInstance(sourceBarViewClass, parent);
            } catch (Exception e) {
                // The nested try keeps a failure while logging, for example from getLabel(), from
                // escaping. The IllegalStateException below is still thrown.
                try {
                    exceptionCause = "Cannot create instance\n" + e;
                    Log.error(TAG_LOG, "Cannot create button UI view for: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate thumbnails class");
                }
            }
        } else {
            exceptionCause = "sourceBarViewClass is null";
            Log.error(TAG_LOG, "Cannot create instance for button UI view for: " + getLabel());
        }
        if (tv == null) {
            // exceptionCause stays null only when creation returned null without throwing. In that
            // case the message omits the cause line.
            throw new IllegalStateException(StringUtil.isNullOrEmpty(
                    exceptionCause) ? "Cannot create representation for source " + getLabel()
                            : "Cannot create representation for source " + getLabel()
                            + "\n" + exceptionCause);
        }
        return tv;
    }

    /**
     * Hook for subclasses whose views need the parent widget. The default ignores parent and
     * requires a public no-argument constructor.
     */
    protected SourceBarView createSourceBarViewNewInstance(Class sourceBarViewClass, Widget parent)
    throws Exception {
        return (SourceBarView)sourceBarViewClass.newInstance();
    }

    /**
     * A null screen is only logged and still passed to the factory, so the creation hook has to
     * cope with null.
     */
    public ThumbnailView createSummaryThumbnailView(Screen screen) {
        ThumbnailView tv = null;
        if (screen == null) {
            Log.error(TAG_LOG, "Screen is nullified, cannot create thumbnail view");
        }
        if (summaryThumbnailViewClass != null) {
            try {
                // Any creation error is logged and turned into IllegalStateException below.
                // Callers never receive null.
                tv = createSummaryThumbnailViewNewInstance(summaryThumbnailViewClass, screen, customization.getUseRoundedCornersInSourceDetailedView());
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create thumbnail view for: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate thumbnail view class");
                }
            }
        }
        if (tv == null) {
            throw new IllegalStateException("Cannot create representation for source");
        }
        return tv;
    }

    /**
     * Same contract as createSummaryThumbnailView, but it uses detailedThumbnailViewClass and its
     * own creation hook.
     */
    public ThumbnailView createDetailedThumbnailView(Screen screen) {
        ThumbnailView tv = null;

        if (screen == null) {
            Log.error(TAG_LOG, "Screen is nullified, cannot create thumbnail view");
        }
        if (detailedThumbnailViewClass != null) {
            try {
                tv = createDetailedThumbnailViewNewInstance(detailedThumbnailViewClass, screen, customization.getUseRoundedCornersInSourceDetailedView());
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create thumbnail view for: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate thumbnail view class");
                }
            }
        }
        if (tv == null) {
            throw new IllegalStateException("Cannot create representation for source");
        }
        return tv;
    }

    /**
     * The default ignores screen and the rounded-corners flag. Subclasses override this when a
     * view needs them.
     */
    protected ThumbnailView createSummaryThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen
            , boolean useRoundedCornersInDetailedView)
    throws Exception {
        return (ThumbnailView)thumbnailViewClass.newInstance();
    }

    protected ThumbnailView createDetailedThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen
            , boolean useRoundedCornersInDetailedView)
    throws Exception {
        return (ThumbnailView)thumbnailViewClass.newInstance();
    }

    public abstract MediaOrderedView createSummaryMediaOrderedView(Table md);
    public abstract MediaOrderedView createDetailedMediaOrderedView(Table md);

     /**
     * Build a new widget for the source.
     */
    public Widget createSourceDetailedWidget() {
        // Level 3 gates trace output, so the label string is built only when it will actually be
        // logged.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Creating widget UI for source: " + getLabel());
        }
        Widget widget = null;
        // A null widget class and a failed instantiation end the same way: IllegalStateException
        // rather than a null return.
        if (sourceDetailedWidgetClass != null) {
            try {
                widget = (Widget)sourceDetailedWidgetClass.newInstance();
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create detailed source widget: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate detailed source widget");
                }
            }
        }
        if (widget == null) {
            throw new IllegalStateException("Cannot create detailed source widget");
        }
        return widget;
    }

    /**
     * Build a new widget for selective upload.
     */
    public Widget createSourceSelectiveUploadWidget() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Creating widget UI for selective upload: " + getLabel());
        }
        Widget widget = null;
        // Same contract as createSourceDetailedWidget, applied to selectiveUploadWidgetClass.
        if (selectiveUploadWidgetClass != null) {
            try {
                widget = (Widget)selectiveUploadWidgetClass.newInstance();
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create selective upload widget: " + getLabel(), e);
                } catch (Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate selective upload widget");
                }
            }
        }
        if (widget == null) {
            throw new IllegalStateException("Cannot create selective upload widget");
        }
        return widget;
    }

    /**
     * Creates an instance of the SourceBarViewController, or returns null
     * if it cannot be created.
     */
    public SourceBarViewController createSourceBarViewController(Customization customization, Controller controller) {
        // Returns null both when no class is set and when instantiation or init fails. Callers
        // must handle null.
        SourceBarViewController bvc;
        if (sourceBarViewControllerClass != null) {
            try {
                bvc = (SourceBarViewController)sourceBarViewControllerClass.newInstance();
                // init runs inside the try, so an exception thrown by the controller's own init
                // also leads to a null return.
                bvc.init(this, customization, controller);
                return bvc;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot instantiate button class, revert to default one");
            }
        }
        return null;
    }

    /**
     * Creates an instance of the OpenItemScreenController, or returns null
     * if it cannot be created.
     */
    public OpenItemScreenController createOpenItemScreenController(Controller controller) {
        // Any failure is logged and null is returned. getOpenItemScreenController then retries on
        // its next call.
        OpenItemScreenController result = null;
        if (openItemScreenControllerClass != null) {
            try {
                result = (OpenItemScreenController)openItemScreenControllerClass.newInstance();
                result.setSourcePlugin(this);
                result.setController(controller);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot instantiate openItemScreenControllerClass", e);
            }
        }
        return result;
    }

    /**
     *  creates a download item task. For a SourcePlugin with specific download location (Library, SDcard, etc..),
     *  a SourcePlugin can force the task as needed.
     * @param url
     * @param fileName the name of the file
     * @param id the id for the item
     * @param galleryDirectory the gallery directory
     * @param tempDirectory the temporary directory
     * @param metadata the metadata table
     * @param localization
     * @param rescheduleStrategy
     */
    public ItemDownloadToGalleryTask createDownloadItemToGalleryTask(
                                    String url,
                                    String fileName,
                                    Long id,
                                    String galleryDirectory,
                                    String tempDirectory,
                                    Table metadata,
                                    Localization localization,
                                    RescheduleStrategy rescheduleStrategy) {
        // The task receives this plugin, so download behaviour can depend on the source.
        // Subclasses override this method to force a specific download location.
        return new ItemDownloadToGalleryTask(url, fileName, id, galleryDirectory, tempDirectory, metadata, localization, this, rescheduleStrategy);
    }

    /**
     * Returns an OpenItemScreenController tuned for this instance.
     * This object is responsible for opening the screen which shows the
     * item full view.
     */
    public final OpenItemScreenController getOpenItemScreenController() {
        // Lazy creation. If createOpenItemScreenController returns null, this check repeats on
        // every call until an instance is built successfully.
        if (openItemScreenController == null) {
            openItemScreenController = createOpenItemScreenController(controller);
        }
        return openItemScreenController;
    }

    /**
     * Reset the source state forcing a full resync
     */
    public void reset() {
        // Throws NullPointerException if the plugin has no sync source, meaning isWorking() is
        // false, or if the anchor is null.
        SyncSource ss = getSyncSource();
        SyncAnchor anchor = ss.getSyncAnchor();
        // The anchor is reset before the status is saved. Resetting the anchor is what forces the
        // next sync to be a full one, and status 128 is recorded with it.
        anchor.reset();
        getConfig().setLastSyncStatus(128);
        // The status change is persisted at once, so the reset survives a restart even if no sync
        // follows.
        getConfig().save();
    }

    /** Returns the media metadata. By default it returns null */
    public MediaMetadata getMediaMetadata() { 
        return null; 
    }
    
    /** Returns the metadata table. */
    public Table getMetadataTable() { 
        return null; 
    }

    /** Returns the excluded metadata table. */
    public Table getExcludedMetadataTable() { return null; }

    /** Returns the media metadata in version 2. By default it returns null */
    public MediaMetadataVersion2 createMediaMetadataVersion2() { 
        return null; 
    }
    
    /** Returns the label membership. By default it returns null*/
    public LabelMembership getLabelMembership() { return null; }
    
    /**
     * Returns the SourceRefreshMonitor which is monitoring the source.
     */
    public SourceRefreshMonitor getMonitor() {
        return refreshMonitor;
    }
    
    /**
     * Chance for subclasses to provide specific inference of mime type
     * using also the media file path.
     * For example based on the file extension.
     * The default implementation does not use the file path so simply return
     * what configured. Subclasses can override this method to provide their own
     * logic.
     * @return mime type for this source
     */
    public String inferMimeType(String rawItemPath) {
        // The default ignores rawItemPath and may return null when no default MIME type has been
        // set.
        return getDefaultMimeType();    
    }
    
    /** 
     * Return the default media mime type. Note that this method does not take
     * into account media type inference implemented by subclasses of this instance,
     * it just returns what configured. 
     */
    public String getDefaultMimeType() {
        return defaultMimeType;    
    }
    
    /** 
     * Set the default media mime type.
     */
    public void setDefaultMimeType(String defaultMimeType) {
        this.defaultMimeType = defaultMimeType;    
    }
    
    /**
     * Find the position of the source according to the sources order in the
     * customization. If no order is defined, id is returned; if id is not in
     * the order, the length of the order is returned.
     * 
     * @param id identifier of the source
     * @param customization the client customization
     * @return position of the source
     */
    protected int getSourcePosition(int id, Customization customization) {
        // Linear search for id in the configured order. With order {3,1,2} and id 1, the result is
        // 1. With an id that is missing, such as 7, the loop runs to the end and returns 3, the
        // order length. If no order is configured, the id itself is returned.
        int[] order = customization.getSourcesOrder();
        if (order != null) {
            int pos = 0;
            // The bound check comes first so that order[pos] is never read past the end of the
            // array.
            while ((pos < order.length) && (order[pos] != id)) {
                pos++;
            }
            id = pos;
        }
        return id;
    }

    public abstract void startFileStorageMonitorForDirectory(String directory);

    public abstract void startFileStorageMonitorForItems(Collection<Tuple> items);

    /**
     * Returns the labels of this source.
     * @return null to hide the labels UI, or a Vector containing the labels
     */
    public Vector<Label> getLabelsForSource() {
        // Returning null hides the labels UI entirely, which is different from returning an empty
        // Vector.
        return null;
    }

    /**
     * Reads the path and size from file. A file that does not exist reports length 0.
     */
    public void generateItemIgnoredNotification(File file, int reason) {
        ItemsIgnoredNotification not = new ItemsIgnoredNotification(controller);
        not.addItem(this, file.getPath(), file.length(), reason);
        // The notification is posted on the bus rather than shown directly, so delivery depends on
        // whoever subscribes to NotificationMessage.
        BusService.sendMessage(new NotificationMessage(not));
    }

}
