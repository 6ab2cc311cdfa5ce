package com.gallavio.android.source.media.picture;

import android.content.Context;
import android.media.ExifInterface;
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
import com.gallavio.client.source.GallavioPictureSyncSource;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.PictureMetadata;
import com.gallavio.client.source.metadata.PictureMetadataVersion2;
import com.gallavio.client.source.order.CreationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * This is the media source plugin for synchronizing pictures from the local
 * device and storing them on the remote server and downloading pictures from
 * the remote server.
 *
 */
public class PictureSourcePlugin extends MediaSourcePlugin {
    
    private static final String TAG_LOG = PictureSourcePlugin.class.getSimpleName();
    
    private final String PICTURE_URI = "images/media";
    
    public PictureSourcePlugin() {
        // Source id 16 must match the id used by the picture views and thumbnail view.
        super(16, "pictures");
    }
    
    public void init(Controller controller) {
        super.init(controller);
        
        setSapiDataType("picture");
        setProviderUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderItemIdColumn(MediaStore.Images.Thumbnails.IMAGE_ID);
        setThumbnailsProviderDataColumn(MediaStore.Images.Thumbnails.DATA);
        
        //
        // Necessary "UI elements"
        //
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSummaryThumbnailViewClass(PictureThumbnailView.class);
        setDetailedThumbnailViewClass(PictureThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenPictureScreenController.class);
        setSourceDetailedWidgetClass(PictureChronologicalView.class);
        setSelectiveUploadWidgetClass(PictureSelectiveUploadView.class);

        // Runs last so the source is only marked set up after every provider URI and UI class
        // above has been registered.
        getConfig().sourceSetupCompleted();
    }

    /**
     * Plugins must override this method to create a new SyncSource properly
     * configured for synchronizing with the server.
     */
    protected SyncSource setupSyncSource(SourceConfig sc) {
        
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        
        GallavioPictureSyncSource fpss = new GallavioPictureSyncSource(sc, 
                tracker, storeToDirectory, getThumbnailsDirectory(), getTempDirectory(),
                monitoredDirectories, getMediaMetadata(), controller.getLabels(),
                getLabelMembership(), getFolders(), controller);
        
        // Set the image extensions supported when scanning items of this type
        fpss.setSupportedExtensions(new String[] {"gif", "jfif", "jif", "jpe", "jpeg", "jpg", "png"});

        // Set tags for media objects
        fpss.setDataTag(getTag());
                
        // Prepare the preferred dimensions for thumbnails.
        int w = getThumbnailProperties().pixelsWidth;
        int h = getThumbnailProperties().pixelsHeight;
        
        // dip dimensions are converted to pixels using the phone density

        AndroidMediaUtils mu = (AndroidMediaUtils)controller.getMediaUtils();
        // Dip sizes are scaled by screen density, so 100 dip becomes 200 px at a density of 2.0;
        // pixel sizes are used as they are.
        if (getThumbnailProperties().isDip) {
            w = mu.dipToPx(w);
            h = mu.dipToPx(h);
        } else {
            if(Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG,"thumbnailproperties is not in dip, no need to convert. using w = "+w+" and h= "+h);
            }
        }
        fpss.setPreferredThumbnailDimension(new Dimension(w, h));

        // Prepare the preferred dimensions for previews.
        w = getPreviewProperties().pixelsWidth;
        h = getPreviewProperties().pixelsHeight;
        
        // dip dimensions are converted to pixels using the phone density
        if (getPreviewProperties().isDip) {
            // Same conversion as for thumbnails, applied independently because previews may use
            // different units.
            w = mu.dipToPx(w);
            h = mu.dipToPx(h);
        } else {
            if(Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG,"previewproperties is not in dip, no need to convert. using w = "+w+" and h= "+h);
            }
        }
        fpss.setPreferredPreviewDimension(new Dimension(w, h));        
        
        return fpss;
    }
    
    
    /**
     * Indicates how many of the latest items synchronized should have been
     * marked as imported on the first sync.
     */
    public int getNumberOfItemsToImportOnFirstScan() {
        // On the first scan only the five most recent items are treated as imported.
        return 5;
    }


    public boolean getSupportsSelectiveUpload() {
        return true;
    }
    
    public boolean supportsMultiSelect() {
        return true;
    }
    
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    public boolean supportsEmptyItems() {
        return false;
    }
    
    /**
     * Creates a thumb of the given size at the given destination location.
     *
     * @param srcFile the source original file name.
     * @param outFile the destination thumbnail file name.
     */
    protected boolean createThumbnail(String srcFile, String outFile, int width, int height, boolean squareCrop) {
        // Check if the source file needs to be rotated to compensate for the
        // orientation information contained in the EXIF data.
        int counterRotate = computeCounterRotation(srcFile);

        MediaUtils mu = controller.getMediaUtils();
        return mu.resizeImage(srcFile, outFile, width, height, counterRotate, squareCrop);
    }
    
    /**
     * Returns 0, 90, 180 or 270 degrees; any other orientation, including a flipped one, gives 0.
     */
    protected int computeCounterRotation(String srcFile) {
        // Check if the source file needs to be rotated to compensate for the
        // orientation information contained in the EXIF data.
        int counterRotate = 0;
        
        try {
            ExifInterface ei = new ExifInterface(srcFile);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                counterRotate = 90;
            }
            else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                counterRotate = 180;
            }
            else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                counterRotate = 270;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot determine orientation", e);
        }
        
        return counterRotate;
    }
    
    protected MediaMetadata createMediaMetadata() {
        return new PictureMetadata(this);
    }
    
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new PictureMetadataVersion2(this);
    }
    
    public MediaOrderedView createDetailedMediaOrderedView(Table data) {
        return new CreationDateOrderedView(data, getLabelMembership());
    }
    
    public MetadataAdapter createMetadataAdapter(Context context, ThumbnailViewFactory thumbnailViewFactory,
            ThumbnailViewBinder thumbnailViewBinder, Table metadata) {
        // Below Ice Cream Sandwich the base adapter is used; newer versions get the asynchronous
        // adapter.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? 
                super.createMetadataAdapter(context, thumbnailViewFactory, thumbnailViewBinder, metadata) :
                new ASyncMetadataAdapter(context, thumbnailViewFactory, thumbnailViewBinder, metadata);
    }
    
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File f, boolean isNew, boolean contentUpdated) {
        // The base metadata is filled first; the EXIF fields below are added on top of it.
        super.fillItemWithMetadata(item, f, isNew, contentUpdated);
        
        // Read the EXIF information
        ExifInterface exif;
        try {
            exif = new ExifInterface(f.getPath());
        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF information from local file " + f.getPath());
            }
            // With no readable EXIF data no thumbnail callback is returned, although the base
            // fields are already filled.
            return null;
        }
        
        // For new items we extract the creation date, the device maker and the
        // device model.
        if (isNew) {
            // Extract the creation date, it is in the format "yyyy:MM:dd HH:mm:ss"
            String creation = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (creation != null) {
                // Normalize the date and time so that it can be parsed
                creation = StringUtil.replaceAll(creation, ":", "");
                creation = StringUtil.replaceAll(creation, "'", "");
                creation = StringUtil.replaceAll(creation, " ", "T");

                try {
                    Calendar cal = DateUtil.parseDateTime(creation);
                    // Reset the milliseconds
                    cal.set(Calendar.MILLISECOND, 0);
                    long candidateCreationDate = cal.getTime().getTime();
                    // Don't set the field if we have an invalid date. We
                    // consider invalid date all date up to 5 seconds after
                    // the 00:00:00 of January 1, 1970.
                    if (candidateCreationDate > 5000) {
                        item.setField(item.getColIndexOrThrow("creation_date"), candidateCreationDate);
                    }
                } catch (Exception e) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cannot parse EXIF creation date " + creation);
                    }
                }
            }

            // Extract the device make and model
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (StringUtil.isNotNullNorEmpty(model)) {
                item.setField(item.getColIndexOrThrow("exif_device_model"), model);
            }
            String maker = exif.getAttribute(ExifInterface.TAG_MAKE);
            if (StringUtil.isNotNullNorEmpty(maker)) {
                item.setField(item.getColIndexOrThrow("exif_device_maker"), maker);
            }
        }

        // The width and height of the picture as they have been when the
        // picture was taken.
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
        // Both sizes default to -1, so the fields are written only when EXIF gives two positive
        // values.
        if (height > 0 && width > 0) {
            item.setField(item.getColIndexOrThrow("exif_height"), height);
            item.setField(item.getColIndexOrThrow("exif_width"), width);
        }
        
        // We can create the thumb now that we have all the metadata locally
        return new CreateThumbnailsCallback(this);
    }
    
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }
    
    public boolean isMimeTypeOrUriSupported(String mimetype, String uri) {
        // A null mimetype falls back to a URI check; the uri itself must not be null in that case.
        return (mimetype != null && mimetype.contains("image")) || // handle all the image/* mime types
               uri.contains(PICTURE_URI);
    }
    
    /**
     * {@inheritDoc }
     */
    public Vector<String> getDirectoriesToScan() {
        Vector<String> directoriesToScan = new Vector<String>();
        MediaUtils mu = controller.getMediaUtils();
        directoriesToScan.addAll(mu.getDCIMBuckets());
        return directoriesToScan;
    }

    /**
     * {@inheritDoc }
     */
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        MediaUtils mu = controller.getMediaUtils();
        directoriesToMonitor.addAll(mu.getDCIMBuckets());
        // The camera buckets come first, followed by whatever the superclass monitors; duplicates
        // are not removed.
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    /**
     * {@inheritDoc }
     */
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mu = controller.getMediaUtils();
        return mu.getAllStorageCardsAvailable();
    }

    /**
     * {@inheritDoc }
     */
    public String getDefaultStoreToDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Returns null when the public Pictures directory is not available or cannot be created.
        if (dir != null && ensureDirectoryCreation(dir)) {
            return dir.getPath();
        } else {
            return null;
        }
    }
    
    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        return new CameraMediaStorageHandler(getAppContext(), this,
                controller.getMediaUtils());
    }
    
    @Override
    protected long getMaxItemSize() {
        return customization.getMaxAllowedFileSizeForItems();
    }
}
