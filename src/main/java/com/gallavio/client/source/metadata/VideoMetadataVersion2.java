/*
 * Describes the older version-2 video metadata layout: the base media columns plus a duration
 * column, exposed as name, type and constraint arrays through the three overridden getters.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;

public class VideoMetadataVersion2 extends MediaMetadataVersion2 {

    public static final String METADATA_DURATION = "duration";

    /**
     * The three arrays are parallel, so index 0 in each describes the same duration column, and
     * adding a column means extending all three.
     */
    protected static final String EXTRA_META_DATA_COL_NAMES[] = { METADATA_DURATION };
    protected static final int EXTRA_META_DATA_COL_TYPES[] = { 1 };
    protected static final int EXTRA_META_DATA_COL_CONSTRAINTS[] = { 0 };

    public VideoMetadataVersion2(SourcePlugin plugin) {
        super(plugin);
    }

    @Override
    protected String[] getExtraColNames() {
        return EXTRA_META_DATA_COL_NAMES;
    }

    @Override
    protected int[] getExtraColTypes() {
        return EXTRA_META_DATA_COL_TYPES;
    }

    @Override
    protected int[] getExtraColConstraints() {
        return EXTRA_META_DATA_COL_CONSTRAINTS;
    }
}
