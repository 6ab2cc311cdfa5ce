/*
 * Configures the music source and fills music items with tag metadata. init registers the audio
 * data type, the MediaStore audio URI and the view and controller classes, and only then marks
 * setup as complete. setupSyncSource builds a sync source that stores into and monitors the public
 * music directory and accepts mp3, aac and m4a files. fillItemWithMetadata runs the base filler
 * first, then reads tags from the item's file and copies each non-empty value into the tuple,
 * using the item name without its extension when there is no title. The remaining overrides return
 * fixed capability flags or simple lookups.
 */
package com.gallavio.android.source.media.music;

import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.GallavioMusicSyncSource;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MusicMetadata;
import com.gallavio.client.source.metadata.MusicMetadataVersion2;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.MusicOrderedView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Vector;

/**
 * It handles all saving and sync related jobs for music items. 
 */
public class MusicSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = MusicSourcePlugin.class.getSimpleName();

    /**
     * Substring that isMimeTypeOrUriSupported looks for in a content URI when the MIME type does
     * not match.
     */
    private final String AUDIO_URI = "audio/media";

    /**
     * A blacklist: isCodecSupported rejects only these names, so any other codec, including null,
     * counts as supported.
     */
    private final String[] codecsNotSupported = new String[] {
            "alac"
    };

    public MusicSourcePlugin() {
        // 512 is the source id, and MusicSquareThumbnailView.getSourceId returns the same value,
        // so the two must stay in step.
        super(512, "music");
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new LinkToBackgroundMediaPlayer(controller, this);
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);

        setSapiDataType("audio");
        setProviderUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        setSourceBarViewControllerClass(SourceThumbnailsViewController.class);
        setSourceDetailedWidgetClass(MusicFullView.class);
        setSelectiveUploadWidgetClass(MusicSelectiveUploadView.class);
        setSummaryThumbnailViewClass(MusicSquareThumbnailView.class);
        setDetailedThumbnailViewClass(MusicRowThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenTrackScreenController.class);

        // Runs last, after every URI and class above has been set.
        getConfig().sourceSetupCompleted();
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        // The tracker works over both the metadata table and the excluded-items table.
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());

        // This one directory is both the download target and the only monitored directory; it is
        // null when getDefaultStoreToDirectory cannot provide the public music folder.
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitorDirectories = new Vector<String>();
        monitorDirectories.add(storeToDirectory);

        GallavioMusicSyncSource syncSource = new GallavioMusicSyncSource(sc, tracker,
                storeToDirectory,
                getThumbnailsDirectory(),
                getTempDirectory(),
                monitorDirectories, getMediaMetadata(), controller.getLabels(),
                getLabelMembership(), getFolders(),
                controller);

        // Extensions are given without the leading dot.
        syncSource.setSupportedExtensions(new String[] {
                "mp3", "aac", "m4a"
        });
        syncSource.setDataTag("audios");
        return syncSource;
    }

    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return true;
    }

    /**
     * @return false. Music items cannot be shared
     */
    @Override
    public boolean isSourceSharable() {
        return false;
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new MusicMetadata(this);
    }

    /**
     * Tells whether the source allows creating "empty" items which have not a
     * content.
     * 
     * @return false, only items with content can be saved.
     */
    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    /**
     * Creates a {@link MusicMetadataVersion2} object that holds music
     * metadata for version 2 of the media sync source.
     */
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MusicMetadataVersion2(this);
    }

    /**
     * Creates the ordered view on this source
     * 
     * @return the MediaOrderedView object
     */
    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table metadataTable) {
        return new MusicOrderedView(metadataTable, getLabelMembership());
    }

    @Override
    public boolean isCodecSupported(String codec) {
        // Linear scan with exact, case-sensitive equality against each blacklisted name.
        for (String itemCodec : codecsNotSupported) {
            if (itemCodec.equals(codec)) {
                // we have found an not supported codec
                return false;
            }
        }

        return true;
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback
    fillItemWithMetadata(Tuple item, File file,
            boolean isNewItem, boolean contentUpdated) {

        // call the class base implementation as first thing
        super.fillItemWithMetadata(item, file, isNewItem, contentUpdated);

        // itemPath must be non-null, because startsWith below is called on it without a check.
        int itemPathColIndex = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringField(itemPathColIndex);

        int itemNameColIndex = item.getColIndexOrThrow("name");
        String itemName = item.getStringField(itemNameColIndex);

        String filename = itemPath;
        if (filename.startsWith("file://")) {
            filename = filename.substring("file://".length());
        }

        String trackTitle = null;
        String trackAlbum = null;
        String trackArtist = null;
        String trackDuration = null;
        String trackNumber = null;
        String trackGenre = null;

        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        // When this returns null, all six track values stay null, and only the name-based title
        // below can be written.
        MediaUtils.MusicContentMetadata musicMetadata =
                mediaUtils.getMusicMetadata(filename);
        
        if (musicMetadata != null) {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved music metadata from file: " + filename);
            }

            trackTitle = musicMetadata.title;
            trackAlbum = musicMetadata.album;
            trackArtist = musicMetadata.artist;
            trackDuration = musicMetadata.duration;
            trackNumber = musicMetadata.trackNumber;
            trackGenre = musicMetadata.genre;
        }

        // If the track title is empty, then use the file name as default
        if (StringUtil.isNullOrEmpty(trackTitle)) {
            // Only the last extension is removed, e.g. "song.live.mp3" gives "song.live".
            trackTitle = stripExtension(itemName);
        }

        // Copy the data to the item tuple
        Table metadataTable = getMetadataTable();
        // Empty or null values are skipped, so a column that already holds a value keeps it when
        // the file's tag is blank.
        addFieldIfNotEmpty(metadataTable, item, "trackTitle", trackTitle);
        addFieldIfNotEmpty(metadataTable, item, "trackAlbum", trackAlbum);
        addFieldIfNotEmpty(metadataTable, item, "trackArtist", trackArtist);
        addFieldIfNotEmpty(metadataTable, item, "trackNumber", trackNumber);
        addFieldIfNotEmpty(metadataTable, item, "trackGenre", trackGenre);

        // The duration is stored as a long; a value that does not parse (e.g. "3:45") is still
        // written, but as 0.
        if (StringUtil.isNotNullNorEmpty(trackDuration)) {
            long durationAsLong = 0;
            try {
                durationAsLong = Long.parseLong(trackDuration);
            } catch (Exception ex) {
                // Ignore
            }
            item.setField(metadataTable.getColIndexOrThrow("trackDuration"), durationAsLong);
        }

        // KEEP NULL
        return null;
    }

    /**
     * Returns null for a null or empty name and the name unchanged when it has no dot. ".mp3"
     * gives "", which addFieldIfNotEmpty then skips.
     */
    private String stripExtension(String filename) {
        if (StringUtil.isNullOrEmpty(filename)) {
            filename = null;
        } else {
            int dotPos = filename.lastIndexOf(".");
            if (dotPos != -1) {
                filename = filename.substring(0, dotPos);
            }
        }
        return filename;
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // Zero items are imported on the first scan.
        return 0;
    }

    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return true;
    }

    /**
     * Writes value into the tuple column named by field, looked up in the metadata table's schema,
     * only when the value is non-empty.
     */
    private void addFieldIfNotEmpty(Table metadataTable, Tuple item,
            String field, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            item.setField(metadataTable.getColIndexOrThrow(field), value);
        }
    }

    /**
     * @return true as you can select multiple items
     */
    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidMusicFullViewController.class;
    }
    
    @Override
    public boolean isMimeTypeOrUriSupported(String mime, String uri) {
        // Parsed as (mime matches) || (uri matches): "audio/mpeg" is accepted without reading uri.
        // When the mime check fails, uri must be non-null.
        return (mime != null && mime.contains("audio") || uri.contains(AUDIO_URI));
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // Returns null when the platform gives no public music directory or
        // ensureDirectoryCreation reports failure.
        File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (destDir != null && ensureDirectoryCreation(destDir)) {
            return destDir.getPath();
        }
        return null;
    }

    @Override
    protected long getMaxItemSize() {
        // The size limit comes from the customization, not from a value fixed for this source.
        return customization.getMaxAllowedFileSizeForItems();
    }
}
