/*
 * Sets up the video media source on Android. init records the data type, the MediaStore video
 * content and thumbnail URIs, and the controller, thumbnail view and widget classes for videos,
 * then marks the source configuration complete. setupSyncSource builds a GallavioVideoSyncSource
 * from the metadata and excluded tables, the store-to and monitored directories, and the labels
 * and folders. It limits the source to a list of video file extensions and converts thumbnail and
 * preview sizes from dip to pixels when they are flagged as dip. While items are filled,
 * fillItemWithMetadata adds the duration from the media provider and returns a callback that
 * creates thumbnails once the item is committed.
 */
package com.gallavio.android.source.media.video;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.adapter.ASyncMetadataAdapter;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.CreateThumbnailsCallback;
import com.gallavio.client.source.GallavioVideoSyncSource;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.VideoMetadata;
import com.gallavio.client.source.metadata.VideoMetadataVersion2;
import com.gallavio.client.source.order.CreationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.Vector;

/**
 * Plugin for sync sources that use videos
 * 
 * This plugin also handles the thumbnails for videos.
 */
public class VideoSourcePlugin extends MediaSourcePlugin {

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG_LOG = VideoSourcePlugin.class.getSimpleName();

    /**
     * Part of the MediaStore video Uri (content://media/external/video/media),
     * used by isMimeTypeOrUriSupported to recognize videos shared without a
     * mime type.
     */
    private final String VIDEO_URI = "video/media";
    

    public VideoSourcePlugin() {
        super(128, "videos");

        setDefaultMimeType("video/mp4");
    }
        
    @Override
    public void init(Controller controller) {
        // The superclass runs first, so any value it sets for the properties below is replaced by
        // the video-specific one.
        super.init(controller);

        setSapiDataType("video");
        setProviderUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
        // Provider thumbnails are matched to their video through the VIDEO_ID column, and the DATA
        // column holds the thumbnail file path.
        setThumbnailsProviderItemIdColumn(MediaStore.Video.Thumbnails.VIDEO_ID);
        setThumbnailsProviderDataColumn(MediaStore.Video.Thumbnails.DATA);
        
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setOpenItemScreenControllerClass(AndroidOpenVideoScreenController.class);

        // One view class serves both summary and detailed thumbnails, and VideoThumbnailView
        // checks its summaryView flag to show the duration only in the detailed one.
        setSummaryThumbnailViewClass(VideoThumbnailView.class);
        setDetailedThumbnailViewClass(VideoThumbnailView.class);

        setSourceDetailedWidgetClass(VideoChronologicalView.class);
        setSelectiveUploadWidgetClass(VideoSelectiveUploadView.class);
        
        // This call comes last, after every class and URI for the source has been set.
        getConfig().sourceSetupCompleted();

    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // The cast is needed for dipToPx, and it throws ClassCastException if the controller
        // returns another MediaUtils implementation.
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) controller.getMediaUtils();
        // This may be null when the public movies directory is unavailable or cannot be created
        // (see getDefaultStoreToDirectory).
        String storeToDirectory = getDefaultStoreToDirectory();
        // The monitored list holds the DCIM buckets plus the superclass directories.
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();
        
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        GallavioVideoSyncSource videoSync =
                new GallavioVideoSyncSource(sc, tracker, storeToDirectory,
                        getThumbnailsDirectory(), getTempDirectory(),
                        monitoredDirectories, getMediaMetadata(), controller.getLabels(), 
                        getLabelMembership(), getFolders(), controller);
        // Only files with these extensions are handled by the video sync source.
        videoSync.setSupportedExtensions(new String[] {
                "3g2", "3gp", "3gpp", "asf", "avi", "flv", "m4u", "m4v", "mov", "movie", 
                "mp2", "mp4", "mpa", "mpe", "mpeg", "mpg", "wmv"
        });
        
        videoSync.setDataTag(getTag());  

        // The same w and h variables are reused, first for the thumbnail size and then for the
        // preview size.
        int w,h;
        // DIP conversion of video thumbnail size
        w = getThumbnailProperties().pixelsWidth;
        h = getThumbnailProperties().pixelsHeight;
        // Converts only when the properties are in dip, and the pixel result depends on the
        // density handled by dipToPx. Otherwise the configured values are used unchanged.
        if(getThumbnailProperties().isDip) {          
            w = mediaUtils.dipToPx(w);
            h = mediaUtils.dipToPx(h);
        }
        else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "thumbnailproperties is not in dip, no need to convert. using w = " + w + " and h= " + h);
            }
        }
        videoSync.setPreferredThumbnailDimension(new Dimension(w, h));
        
        // DIP conversion of video preview size
        w = getPreviewProperties().pixelsWidth;
        h = getPreviewProperties().pixelsHeight;
        // Same conversion rule as the thumbnail size, applied to the preview properties.
        if(getPreviewProperties().isDip) {
            w = mediaUtils.dipToPx(w);
            h = mediaUtils.dipToPx(h);
        }
        else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "previewproperties is not in dip, no need to convert. using w = " + w + " and h= " + h);
            }
        }
        videoSync.setPreferredPreviewDimension(new Dimension(w, h));

        return videoSync;
    }

    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // Zero items are imported on the first scan for videos.
        return 0;
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        // Videos can be played, but not while the view is in multi-select mode.
        return false;
    }
    
    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        // Legacy metadata is described by VideoMetadata, and the version 2 form by
        // VideoMetadataVersion2 below.
        return new VideoMetadata(this);
    }

    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new VideoMetadataVersion2(this);
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table t) {
        // The detailed view orders items by creation date, taking label membership into account.
        return new CreationDateOrderedView(t, getLabelMembership());
    }

    @Override
    public MetadataAdapter createMetadataAdapter(Context context, ThumbnailViewFactory viewFactory,
            ThumbnailViewBinder binder, Table metadataTable) {
        // From API level 14 on the asynchronous adapter is used, before that
        // the default one of the superclass
        return (Build.VERSION.SDK_INT < 14) ?
                super.createMetadataAdapter(context, viewFactory, binder, metadataTable) :
                new ASyncMetadataAdapter(context, viewFactory, binder, metadataTable);
    }

    /**
     * Thumbnails are created by the platform media utilities, and their success flag is returned
     * as the result.
     */
    @Override
    protected boolean createThumbnail(String inFile, String outFile, int width, int height,
            boolean cropToSquare) {

        // A new MediaUtils comes from PlatformFactory here, not the controller's instance.
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();

        boolean result = mediaUtils.createVideoThumbnail(inFile, outFile, width, height);
        return result;
    }

    /**
     * This method sets the metadata of the item. In particular, it saves the 
     * duration of the video in ms. The thumbnails of the item are created by
     * the returned callback.
     */
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated) {
        // The superclass fills the common fields first, then the video duration is added.
        super.fillItemWithMetadata(item, file, isNewItem, contentUpdated);

        // -1 means the item has no media provider id, so the duration field stays undefined and
        // VideoThumbnailView then shows no duration.
        long itemId = getItemIdForMediaProvider(item);
        if (itemId != -1) {
            MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
            long durationInMs = mediaUtils.getVideoDuration(itemId);
            // getColIndexOrThrow fails if the metadata table has no duration column.
            item.setField(item.getColIndexOrThrow("duration"), durationInMs);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot obtain a valid media provider id for item");
            }
        }
        
        // Thumbnails are created by this callback once the item is committed
        return new CreateThumbnailsCallback(this);
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        // Full source view items use the Android chronological full view controller.
        return AndroidChronologicalFullViewController.class;
    }
    
    /**
     * Return true for mimetype containing video and uri containing video/media
     * the latter is required for proper resolution of the dataType when sharing from
     * some applications.
     */
    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        return (mimeType != null && mimeType.contains("video")) || uri.contains(VIDEO_URI);
    }
    
    @Override
    public Vector<String> getDirectoriesToScan() {
        // Scanning covers only the DCIM buckets, while monitoring adds the superclass directories
        // too.
        Vector<String> directoriesToScan = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToScan.addAll(mediaUtils.getDCIMBuckets());
        return directoriesToScan;
    }

    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        // DCIM buckets come first, followed by whatever the superclass monitors.
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());             
        return directoriesToMonitor;
    }
    
    @Override
    public Vector<String> getStoragesToMonitor() {
       MediaUtils mediaUtils = controller.getMediaUtils();
       // Every storage card the media utilities report is monitored.
       return mediaUtils.getAllStorageCardsAvailable();
    }

    /**
     * Returns the public movies directory, or null if it is not available
     * or cannot be created
     */
    @Override
    public String getDefaultStoreToDirectory() {
        File dir;
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // A missing directory or a failed creation both yield null, and setupSyncSource passes
        // that null on as the store-to directory.
        if (dir == null || !ensureDirectoryCreation(dir)) {
            return null;
        } else {
            return dir.getPath();
        }
    }
    
    @Override
    public boolean supportsMultiSelect() {
        return true;
    }   
    
    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        // Storage is handled by CameraMediaStorageHandler, built with the application context,
        // this plugin and the controller's media utilities.
        return new CameraMediaStorageHandler(getAppContext(), this, controller.getMediaUtils());
    }
    
    @Override
    protected long getMaxItemSize() {
        // The maximum item size comes from the customization's limit on file size.
        return customization.getMaxAllowedFileSizeForItems();
    }
}
