/*
 * Adds four picture columns (width, height, device model and device maker) to a MediaMetadata
 * table through the extra-column hooks. It also extends the version-2-to-3 migration map so their
 * values are carried over. The constructor only passes the plugin to the superclass.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

public class PictureMetadata extends MediaMetadata {

    public static final String METADATA_EXIF_WIDTH = "exif_width";
    public static final String METADATA_EXIF_HEIGHT = "exif_height";
    public static final String METADATA_EXIF_DEVICE_MODEL = "exif_device_model";
    public static final String METADATA_EXIF_DEVICE_MAKER = "exif_device_maker";

    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_EXIF_WIDTH,         // 0
        METADATA_EXIF_HEIGHT,        // 1
        METADATA_EXIF_DEVICE_MODEL,  // 2
        METADATA_EXIF_DEVICE_MAKER   // 3
    };

    /**
     * Paired with EXTRA_META_DATA_COL_NAMES by position, so both arrays must keep the same length
     * and order.
     */
    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        1,  // width
        1,  // height
        0, // camera model
        0  // camera brand
    };

    public PictureMetadata(SourcePlugin sourcePlugin) {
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
        map.put(tablev3.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_WIDTH),        tablev2.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_WIDTH));
        map.put(tablev3.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_HEIGHT),       tablev2.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_HEIGHT));
        map.put(tablev3.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_DEVICE_MODEL), tablev2.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_DEVICE_MODEL));
        map.put(tablev3.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_DEVICE_MAKER), tablev2.getColIndexOrThrow(PictureMetadata.METADATA_EXIF_DEVICE_MAKER));
        return map;
    }
}
