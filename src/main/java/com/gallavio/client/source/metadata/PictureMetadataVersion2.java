/*
 * Supplies five picture columns, including a creation date, for the version-2 metadata tables.
 * MediaMetadataVersion2 places them after its 22 base columns, so of the 36 joined names, width is
 * at index 22 and device maker at 26.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

public class PictureMetadataVersion2 extends MediaMetadataVersion2 {

    public static final String METADATA_WIDTH = "exif_width";
    public static final String METADATA_HEIGHT = "exif_height";
    public static final String METADATA_CREATION_DATE = "exif_creation_date";
    public static final String METADATA_DEVICE_MODEL = "exif_device_model";
    public static final String METADATA_DEVICE_MAKER = "exif_device_maker";

    protected static final String[] EXTRA_META_DATA_COL_NAMES = {
        METADATA_WIDTH,         // 0
        METADATA_HEIGHT,        // 1
        METADATA_CREATION_DATE, // 2
        METADATA_DEVICE_MODEL,  // 3
        METADATA_DEVICE_MAKER   // 4
    };

    protected static final int[] EXTRA_META_DATA_COL_TYPES = {
        1,  // width
        1,  // height
        1, // creation date
        0, // camera model
        0  // camera brand
    };

    /**
     * One zero per extra column keeps the joined constraints aligned with the names and types. The
     * default null would leave the array 5 entries short and shift every later constraint.
     */
    protected static final int[] EXTRA_META_DATA_COL_CONSTRAINTS = {
    	 0,         // 0
         0,        // 1
         0, // 2
         0,  // 3
         0   // 4
    };
    
    public PictureMetadataVersion2(SourcePlugin sourcePlugin) {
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
