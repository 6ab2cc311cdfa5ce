/*
 * Adds seven track columns to a MediaMetadata table through the getExtraColNames and
 * getExtraColTypes hooks, and extends the version-2-to-3 migration map so those fields are carried
 * across. The constructor only passes the plugin on, leaving table setup to the superclass. No
 * extra-constraint hook is overridden here.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

public class MusicMetadata extends MediaMetadata {

    public static final String METADATA_TRACK_ALBUM = "trackAlbum";
    public static final String METADATA_TRACK_ARTIST = "trackArtist";
    public static final String METADATA_TRACK_DURATION = "trackDuration";
    public static final String METADATA_TRACK_NUMBER = "trackNumber";
    public static final String METADATA_TRACK_GENRE = "trackGenre";
    public static final String METADATA_TRACK_TITLE = "trackTitle";
    public static final String METADATA_TRACK_CODEC = "trackCodec";

    /**
     * The string values match those in MusicMetadataVersion2, which lets the migration map find
     * each track column by the same name in the old and the new table; the trailing numbers are
     * positions within this array only.
     */
    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_TRACK_ALBUM,    // 0
        METADATA_TRACK_ARTIST,   // 1
        METADATA_TRACK_DURATION,    // 2
        METADATA_TRACK_NUMBER,   // 3
        METADATA_TRACK_GENRE,    // 4
        METADATA_TRACK_TITLE,    // 5
        METADATA_TRACK_CODEC // 6
    };

    /**
     * Paired with EXTRA_META_DATA_COL_NAMES by position, so both arrays must keep the same length
     * and order; duration is the only entry with code 1.
     */
    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        2, // album
        2, // artist
        1, // duration
        2, // track number
        2, // genre
        2, // track title
        2, // track Codec
    };

    public MusicMetadata(SourcePlugin sourcePlugin) {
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
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        Map<Integer, Integer> map = super.createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_ALBUM),     tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_ALBUM));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_ARTIST),    tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_ARTIST));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_DURATION),  tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_DURATION));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_NUMBER),    tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_NUMBER));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_GENRE),     tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_GENRE));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_TITLE),     tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_TITLE));
        map.put(tablev3.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_CODEC),     tablev2.getColIndexOrThrow(MusicMetadata.METADATA_TRACK_CODEC));
        return map;
    }

}
