package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;

import java.util.Vector;

/**
 * The sync source of the video source. The server keeps no video specific fields, so the items
 * are stored with the common media metadata.
 */
public class GallavioVideoSyncSource extends GallavioMediaSyncSource {

    /**
     * Takes exactly the arguments of GallavioMediaSyncSource and adds no state, so all video
     * behaviour comes from the shared media source.
     */
    public GallavioVideoSyncSource(SourceConfig sc,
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
        // Passes every argument through unchanged and in the same order, so a new parent parameter
        // has to be added here as well.
        super(sc, tracker, storeToDirectory, thumbnailsDirectory, tempDirectory,
              monitoredDirectories, mediaMetadata, labels, labelMembership, folders, controller);
    }
}
