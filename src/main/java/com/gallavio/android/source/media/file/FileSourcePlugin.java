/*
 * Sets up the generic file media source. The constructor passes 256 and "files" to the parent.
 * init assigns the data type and the view, controller and widget classes, then marks source setup
 * complete. setupSyncSource builds the sync source that stores into and watches the public
 * Downloads directory. The other overrides fix what this source can do: it is playable, selective
 * upload and multi-select are on, and excluded items are off. No thumbnails or previews are
 * generated, because the thumbnail view itself shows the file details.
 */
package com.gallavio.android.source.media.file;

import android.os.Environment;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.fragments.AndroidFileSelectiveUploadView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.ModificationDateOrderedView;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

public class FileSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = FileSourcePlugin.class.getSimpleName();

    public FileSourcePlugin() {
        super(256, "files");
    }

    public void init(Controller controller) {
        super.init(controller);
        setSapiDataType("file");
        // Set up the base (Android) controller and view classes
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSummaryThumbnailViewClass(FileThumbnailView.class);
        setDetailedThumbnailViewClass(FileThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenFileScreenController.class);

         // Set the platform specific widgets for the textual view
        setSourceDetailedWidgetClass(FileChronologicalView.class);
        setSelectiveUploadWidgetClass(AndroidFileSelectiveUploadView.class);
        
        // Called last in init, after the data type and every view, controller and widget class
        // above have been assigned.
        getConfig().sourceSetupCompleted();
    }
    
    protected SyncSource setupSyncSource(SourceConfig sc) {
    	// The tracker works over both the metadata table and the excluded metadata table of this
    	// plugin.
    	MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        // The Downloads path is both the store-to directory and the only entry in the monitored
        // list; it is null when Downloads is unavailable or could not be created.
        String directory = getDefaultStoreToDirectory();
        Vector<String> dirsMonitored = new Vector<String>();
        dirsMonitored.add(directory);
        GallavioMediaSyncSource syncSource = new GallavioMediaSyncSource(sc, tracker, directory, getThumbnailsDirectory(), getTempDirectory(),
                dirsMonitored, getMediaMetadata(), controller.getLabels(), getLabelMembership(), getFolders(), controller);
        syncSource.setDataTag(getTag());
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)controller.getMediaUtils();
        int w = getThumbnailProperties().pixelsWidth;
        int h = getThumbnailProperties().pixelsHeight;
        // Sizes given in dip are converted to device pixels, so a width and height of 64 each go
        // through dipToPx; otherwise the raw values are used directly as pixel sizes.
        if (getThumbnailProperties().isDip) {	            
	        w = mediaUtils.dipToPx(w);
	        h = mediaUtils.dipToPx(h);
        } else {
        	if (Log.isLoggable(Log.TRACE)) {
            	Log.trace(TAG_LOG, "thumbnailproperties is not in dip, no need to convert. using w = " + w + " and h= " + h);
            }
        }
	    syncSource.setPreferredThumbnailDimension(new Dimension(w, h));
        return syncSource;
    }	    

    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        return 0;
    }

    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        // on files we always sync items regardless if they are already on the server or not
        return false;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean getForceSelectionOfDownloadLocation() {
        return true;
    }

    public void createThumbnail(Tuple item, boolean isExcluded) {
        // Do nothing. The thumbnail view displays the file details. 
    }

    public void createPreview(Tuple item, boolean isExcluded) {
        // Do nothing. The thumbnail view displays the file preview
    }

    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        return uri.contains("file://");
    }

    public MediaOrderedView createDetailedMediaOrderedView(Table dataTable) {
        // Items in the detailed view are ordered by modification date, and the label membership is
        // passed along to the ordered view.
        return new ModificationDateOrderedView(dataTable, getLabelMembership());
    }

    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    public boolean supportsMultiSelect() {
        return true;
    }

    public boolean supportsExcludedItems() {
        return false;
    }
    
    protected long getMaxItemSize() {
    	// The per-item size limit comes from the customization settings, not from a value fixed in
    	// this class.
    	return customization.getMaxAllowedFileSizeForItems();
    }
    
    /**
     * Get the default location where downloaded files should be saved
     */
    public String getDefaultStoreToDirectory() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Returns the Downloads path only when the platform returned a directory and
        // ensureDirectoryCreation reports success; otherwise it returns null, and setupSyncSource
        // then uses that null as its directory.
        return (root != null && ensureDirectoryCreation(root))?root.getPath():null;
    }
}
