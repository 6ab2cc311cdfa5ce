/*
 * Extends the media metadata table layout with one duration column, exposed to the parent class
 * through the two column getters, and carries that column across when a version-2 table is
 * migrated to version 3.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.SQLTable;

import java.util.Map;

public class VideoMetadata extends MediaMetadata {
    // Media metadata constants
    public static final String METADATA_DURATION     = "duration";

    protected static final String EXTRA_META_DATA_COL_NAMES[] = { METADATA_DURATION };
    protected static final int EXTRA_META_DATA_COL_TYPES[] = { 1 };

    public VideoMetadata(SourcePlugin plugin) {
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
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable oldTable, SQLTable newTable) {
        Map<Integer, Integer> migrationMap = super.createMigrationMapFromVersion2ToVersion3(oldTable, newTable);
        // Keys are column indexes in the new table and values are the matching indexes in the old
        // one; the duration entry is added on top of the mapping the parent built.
        migrationMap.put(newTable.getColIndexOrThrow(METADATA_DURATION),
                oldTable.getColIndexOrThrow(METADATA_DURATION));
        return migrationMap;
    }

}
