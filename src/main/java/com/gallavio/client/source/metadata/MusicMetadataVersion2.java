/*
 * Supplies the seven track columns for the version-2 music tables. MediaMetadataVersion2 joins
 * these names, types and constraints after its base columns and before the version-1 and version-2
 * columns when its constructor creates the metadata and excluded metadata tables.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

public class MusicMetadataVersion2 extends MediaMetadataVersion2 {

    public static final String METADATA_TRACK_ALBUM = "trackAlbum";
    public static final String METADATA_TRACK_ARTIST = "trackArtist";
    public static final String METADATA_TRACK_DURATION = "trackDuration";
    public static final String METADATA_TRACK_NUMBER = "trackNumber";
    public static final String METADATA_TRACK_GENRE = "trackGenre";
    public static final String METADATA_TRACK_TITLE = "trackTitle";
    public static final String METADATA_TRACK_CODEC = "trackCodec";

    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_TRACK_ALBUM,    // 0
        METADATA_TRACK_ARTIST,   // 1
        METADATA_TRACK_DURATION,    // 2
        METADATA_TRACK_NUMBER,   // 3
        METADATA_TRACK_GENRE,    // 4
        METADATA_TRACK_TITLE,    // 5
        METADATA_TRACK_CODEC // 6
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        2, // album
        2, // artist
        1, // duration
        2, // track number
        2, // genre
        2, // track title
        2, // track Codec
    };

 /**
  * Needed so the joined constraint array matches the name and type arrays. With the default null,
  * the 8 version-1 constraints and the 1 version-2 constraint would sit 7 places early. With all
  * three hooks set, each array has 22 + 7 + 8 + 1 = 38 entries, and trackAlbum is at index 22.
  */
 protected static final int[] EXTRA_META_DATA_COL_CONSTRAINTS = {
        0, // album
        0, // artist
        0, // duration
        0, // track number
        0, // genre
        0, // track title
        0, // track Codec
    };
    
    public MusicMetadataVersion2(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }

    @Override
    protected String[] getExtraColNames(){
        return EXTRA_META_DATA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes(){
        return EXTRA_META_DATA_COL_TYPES;
    }
    
    @Override
    protected int[] getExtraColConstraints(){
    	return EXTRA_META_DATA_COL_CONSTRAINTS;
    }

}
