/*
 * Extends the media sync source for music. After the parent fills a tuple, it copies track title,
 * number, album, artist, genre, codec and duration from the item's metadata table into the track
 * columns.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public class GallavioMusicSyncSource extends GallavioMediaSyncSource {
    private static final String TAG_LOG = GallavioMusicSyncSource.class.getSimpleName();

    public GallavioMusicSyncSource(SourceConfig sc,
                                  ChangesTracker changesTracker,
                                  String privateDataDirectory,
                                  String tempDirectory,
                                  String storeToDirectory,
                                  Vector monitoredDirectories,
                                  MediaMetadata table,
                                  Labels labels,
                                  LabelMembership labelMemberships,
                                  Folders folders,
                                  Controller controller)
    {
        super(sc, changesTracker, privateDataDirectory, tempDirectory, storeToDirectory,
              monitoredDirectories, table, labels, labelMemberships, folders, controller);
    }

    protected void populateTupleWithMetadata(Tuple t, MediaSyncItem mItem, boolean isInsert) {

        // The parent runs first, so the common media fields are filled before the music-specific
        // ones.
        super.populateTupleWithMetadata(t, mItem, isInsert);

        MediaJSONObject mjo = mItem.getMediaJSONObject();
        Hashtable metadata = mjo.getMetadata();

        // Without metadata, no track column is set.
        if (metadata != null) {
            // Each value is cast to String, so every entry read here must be a String or absent; a
            // missing key yields null.
            String trackTitle = (String)metadata.get("title");
            String trackNumber = (String)metadata.get("track_number");

            String trackAlbum = (String)metadata.get("album");
            String trackArtist = (String)metadata.get("artist");
            String trackGenre = (String)metadata.get("genre");
            String trackCodec = (String)metadata.get("codecname");

            // -1 marks an unknown duration. For example, "215000" parses to 215000, while a
            // missing entry or "3:35" makes parseLong throw; the error is logged and -1 is stored.
            long trackDuration = -1;
            String durationText = (String)metadata.get("duration");
            try {
                trackDuration = Long.parseLong(durationText);
            } catch (Exception e) {
                // The duration string does not represent a valid long, ignore it
                Log.error(TAG_LOG, "Invalid duration " + durationText, e);
            }

            // Columns are found by name, so the table behind the tuple must define all seven track
            // columns.
            t.setField(t.getColIndexOrThrow("trackTitle"), trackTitle);
            t.setField(t.getColIndexOrThrow("trackNumber"), trackNumber);
            // Duration is stored as a long, while the other six fields, including the track
            // number, are stored as strings.
            t.setField(t.getColIndexOrThrow("trackDuration"), trackDuration);
            t.setField(t.getColIndexOrThrow("trackAlbum"), trackAlbum);
            t.setField(t.getColIndexOrThrow("trackArtist"), trackArtist);
            t.setField(t.getColIndexOrThrow("trackGenre"), trackGenre);
            t.setField(t.getColIndexOrThrow("trackCodec"), trackCodec);
        }
    }
}
