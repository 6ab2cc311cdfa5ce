/*
 * Holds the on-device and remote locations of one media item's full file, preview and thumbnail,
 * built from the item's row in the source plugin's metadata table. Each getter that still holds
 * its per-instance sentinel rebuilds all three locations from the row, which is itself fetched
 * from the database on first use and then cached. refreshLocationsFromServer first asks the sync
 * source for transcoded-version info, then reloads the row and rebuilds the locations with that
 * info. The row, the metadata table and the three locations are cached state shared by all these
 * methods.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class ItemLocation {

    private static final String TAG_LOG = ItemLocation.class.getSimpleName();
    /**
     * Shared empty instance with no id and no plugin; refreshTupleFromDB checks for it by identity
     * and skips the database lookup.
     */
    public static final ItemLocation NO_ITEM_LOCATION = new ItemLocation(null, null);

    private Table metadata;
    
    /**
     * Per-instance sentinels meaning "not loaded yet"; the getters compare against them by
     * reference, so only these exact objects trigger a reload.
     */
    public final FullItemLocation NO_FULLITEM_LOCATION = new FullItemLocation(null, null);
    public final PreviewLocation NO_PREVIEW_LOCATION  = new PreviewLocation(null, null);
    public final ThumbnailLocation NO_THUMBNAIL_LOCATION = new ThumbnailLocation(null, null);
    private Tuple tuple = null;
    private FileLocation fullItem = NO_FULLITEM_LOCATION;

    private FileLocation preview  = NO_PREVIEW_LOCATION;
    private FileLocation thumbnail  = NO_THUMBNAIL_LOCATION;
    private TranscodedVersion xcoded = null;

    private Long id;
    private SourcePlugin sourcePlugin;

    public ItemLocation(Long id, SourcePlugin sourcePlugin) {
        this.id = id;
        this.sourcePlugin = sourcePlugin;
    }
    
    public Long getId() {
        return id;
    }

    public void setFullItem(FileLocation fullItem) {
        this.fullItem = fullItem;
    }

    /**
     * If the row cannot be found, the refresh changes nothing and the sentinel is returned.
     */
    public FileLocation getFullItem() {
        if(fullItem == NO_FULLITEM_LOCATION) {
            refreshLocationsFromTuple(null);             
        }
        return fullItem;
    }

    public FileLocation getPreview() {
    	if (preview == NO_PREVIEW_LOCATION) {
    	    refreshLocationsFromTuple(null);     	    
    	}
       return preview;
    }

    public FileLocation getThumbnail() {
    	if (thumbnail == NO_THUMBNAIL_LOCATION) {
    	    refreshLocationsFromTuple(null);     	    
    	}
        return thumbnail;
    }
    
    public void setPreview(FileLocation preview) {
        this.preview = preview;
    }

    public void setThumbnail(FileLocation thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void forgetPreviewAndThumbnail() {
        setPreview(NO_PREVIEW_LOCATION);
        setThumbnail(NO_THUMBNAIL_LOCATION);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(" id:        ").append(getId()).append('\n');
        sb.append(" full item: ").append(fullItem).append('\n');
        sb.append(" preview:   ").append(preview).append('\n');
        sb.append(" thumbnail: ").append(thumbnail).append('\n');
        return sb.toString();
    }
    
    /**
     * getFullItem may load the row from the database before the plugin is asked.
     */
    public boolean isPlayable() {
        return sourcePlugin != null ?
            sourcePlugin.isItemPlayable(getFullItem()) : false;
    }

    /**
     * Refresh the urls making a request to the server
     */
    public void refreshLocationsFromServer() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Refreshing urls from server for item " + toString());
        }
        // Only this sync source type can refresh metadata; for any other the current locations
        // stay as they are.
        if (!(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
            return;
        }
        GallavioMediaSyncSource fmss = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();

        TranscodedVersion xcoded = null;
        Tuple tup = getTuple();
        
        // Stays null when there is no row, so the refresh below runs only for a loaded row whose
        // deleted field is 0 and that has a guid.
        Long deleted = null;
        if (tup != null) {
            deleted = tup.getLongField(getMetadata().getColIndexOrThrow("deleted"));
        }
        if (deleted != null && deleted.longValue() == 0 && isOnCloud(tup)) {
            // A failed server call is logged and xcoded stays null, so refreshLocationsFromTuple
            // keeps the transcoded version the full item already had.
            try {
            	//Get xcoded from server
                xcoded = fmss.refreshMetadataTemporaryInfo(
                    tup.getLongField(getMetadata().getColIndexOrThrow("id")),
                    tup.getStringField(getMetadata().getColIndexOrThrow("guid")));
            } catch (Throwable thr) {
                Log.error(TAG_LOG, "Error while refreshing metadata, using old ones", thr);
            }

            //Refresh the full tuple
            refreshTupleFromDB();
            //Create new full item formation with fields as before for non-xcoded download url,
            //plus new values of the server for xcoded version
            refreshLocationsFromTuple(xcoded);
        }
    }

    /**
     * An item counts as on the cloud when its guid column is defined; metadata is already set here
     * because refreshLocationsFromServer called getMetadata first.
     */
    private boolean isOnCloud(Tuple item) {
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }

    /**
     * Refresh the urls making a query on the db.
     */
    public void refreshLocationsFromDB() {
        refreshTupleFromDB();
    	refreshLocationsFromTuple(null);
    }
    
    /**
     * Replaces the cached row unconditionally, unlike getTuple, which only loads when nothing is
     * cached.
     */
    protected void refreshTupleFromDB() {
        if(this == NO_ITEM_LOCATION) {
            tuple = null;
            return;
        }
        tuple = MediaMetadataUtils.retrieveItemTuple(id, getMetadata());
    }
    
    /**
     * When the lookup returns null nothing is cached, so every call queries the database again.
     */
    protected Tuple getTuple() {
        if(tuple == null) {
          refreshTupleFromDB();    
        }
        return tuple;
    }

    /**
     * Fetched once from the plugin and reused for all column lookups.
     */
    private Table getMetadata() {
        if (metadata == null) {
            metadata = sourcePlugin.getMetadataTable();
        }
        return metadata;
    }

    /**
     * Refresh all urls from the item tuple
     */
    protected void refreshLocationsFromTuple(TranscodedVersion xcoded) {
        // Without a row, all three locations keep their current values, sentinels included.
        if(getTuple() != null) {
            // A plain database refresh passes null, so the transcoded version obtained earlier
            // from the server carries over to the new full item.
            if (xcoded == null) {
                //Keep current xcoded
                xcoded = this.fullItem.xcoded;
                Log.debug(TAG_LOG, "Keeping current xcoded");
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "refreshLocationsFromTuple with xcoded = " + fullItem.xcoded);
            }

            //Create full item with fields as before for non-xcoded download url plus values of the server for xcoded version
            int mimeIdx = getTuple().getColIndexOrThrow("mime");
            String mime = getTuple().getStringFieldOrNullIfUndefined(mimeIdx);
            // New location objects replace the sentinels, so later getter calls return them
            // without reloading.
            FileLocation fullItemLocation = FileLocation.createItemLocationFromTuple(getTuple())
                                                        .withTranscodedVersion(xcoded)
                                                        .withMimeType(mime)
                                                        .withSourcePlugin(sourcePlugin);
            //Preview and thumbnail
            FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(getTuple())
                                                       .withSourcePlugin(sourcePlugin);
            
            FileLocation thumbnailLocation = FileLocation.createThumbnailLocationFromTuple(getTuple())
                                                         .withSourcePlugin(sourcePlugin);

            setFullItem(fullItemLocation);
            setPreview(previewLocation);
            setThumbnail(thumbnailLocation);
        }
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public class ThumbnailLocation extends FileLocationInsideItemLocation {
        public ThumbnailLocation(String localPath, String remoteUrl) {
            super(localPath, remoteUrl);
        }
    }
    
    public class PreviewLocation extends FileLocationInsideItemLocation {
        public PreviewLocation(String localPath, String remoteUrl) {
            super(localPath, remoteUrl);
        }
    }
    
    public class FullItemLocation extends FileLocationInsideItemLocation {
        public FullItemLocation(String localPath, String remoteUrl) {
            super(localPath, remoteUrl);
        }
    }
    
    /**
     * Base of the three location kinds; each instance is given the enclosing item's source plugin
     * when it is created.
     */
    public abstract class FileLocationInsideItemLocation extends FileLocation {
        public FileLocationInsideItemLocation(String localPath, String remoteUrl) {
            super(localPath, remoteUrl);
            withSourcePlugin(ItemLocation.this.sourcePlugin);
        }                
    }
}
