/*
 * Defines the column layout of a media source's metadata, creates the main and excluded metadata
 * tables from it, and moves older data into those tables. The constructor builds both tables from
 * the base column arrays joined with any extra columns a subclass returns. The main table is also
 * exposed through FolderChildren as the children table, keyed by parent folder id, id and guid.
 * upgradeMetadata upgrades in two steps: first it asks the version-2 handler from the source
 * plugin to bring older data up to version 2. Then it copies every row of both version-2 tables
 * into the version-3 tables, each table in its own transaction on the target.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.FolderChildren;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition holder for 3.0 metadata
 *
 * The migration must be divided into 2 steps, each with atomic transactions in
 * case of failure:
 * - First we must migrate the old data to 2.0
 * - Then we can finally migrate the 2.0 data to 3.0
 */
public class MediaMetadata implements FolderChildren {

    private static final String TAG_LOG = MediaMetadata.class.getSimpleName();

    public static final String MEDIA_METADATA_VERSION_3 = "3";
    /**
     * Value for the current schema; upgradeMetadata returns at once when handed this string.
     */
    public static final String MEDIA_METADATA_VERSION = MEDIA_METADATA_VERSION_3;

    // Prefixes used for item urls
    public final static String PROVIDER_PROTOCOL = "provider://";
    /**
     * MediaMetadataIntegrityChecker strips this prefix from an item path before checking the file
     * on disk.
     */
    public final static String FILE_PROTOCOL = "file://";

    // Upload status values of an item
    public static final long ITEM_NOT_UPLOADED = 0L;
    public static final long ITEM_PARTIALLY_UPLOADED = 1L;
    public static final long ITEM_COMPLETELY_UPLOADED = 2L;
    public static final long ITEM_UPLOAD_PENDING = 3L;
    public static final long ITEM_NOT_YET_VALIDATED = 4L;
    public static final long ITEM_ILLICIT = 5L;
    public static final long ITEM_COPYRIGHTED = 6L;
    public static final long ITEM_INFECTED = 7L;

    /**
     * Supplies the table tag, the ordered view and the version-2 handler used while upgrading.
     */
    private SourcePlugin sourcePlugin;

    /**
     * The v2-to-v3 migration looks up these same names in the old tables, with two exceptions:
     * creation_date is read from order_date, and modification_date and remote_last_update are read
     * from last_modified.
     */
    public static final String METADATA_ID = "id";
    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";
    public static final String METADATA_NAME = "name";
    public static final String METADATA_ITEM_PATH = "item_path";
    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";
    public static final String METADATA_ITEM_ETAG = "item_etag";
    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";
    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";
    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";
    public static final String METADATA_CREATION_DATE = "creation_date";
    public static final String METADATA_MODIFICATION_DATE = "modification_date";
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    public static final String METADATA_REMOTE_LAST_UPDATE = "remote_last_update";
    public static final String METADATA_SYNCHRONIZED = "synchronized";
    public static final String METADATA_DELETED = "deleted";
    public static final String METADATA_DIRTY = "dirty";
    public static final String METADATA_DIRTY_CONTENT = "dirty_content";
    public static final String METADATA_SIZE = "size";
    public static final String METADATA_GUID = "guid";
    public static final String METADATA_MIME = "mime";
    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    public static final String METADATA_SYNC_STATUS = "sync_status";
    public static final String METADATA_EXPORTED = "exported";

    // Order matters - update methods relying on the order if you add columns
    private static final String META_DATA_COL_NAMES[] = {
        METADATA_ID,
        METADATA_PARENT_FOLDER_ID,
        METADATA_NAME,
        METADATA_ITEM_PATH,
        METADATA_ITEM_REMOTE_URL,
        METADATA_ITEM_ETAG,
        METADATA_ITEM_REMOTE_DIRTY,
        METADATA_THUMBNAIL_PATH,
        METADATA_THUMBNAIL_REMOTE_URL,
        METADATA_THUMBNAIL_ETAG,
        METADATA_THUMBNAIL_REMOTE_DIRTY,
        METADATA_PREVIEW_PATH,
        METADATA_PREVIEW_REMOTE_URL,
        METADATA_PREVIEW_ETAG,
        METADATA_PREVIEW_REMOTE_DIRTY,
        METADATA_CREATION_DATE,
        METADATA_MODIFICATION_DATE,
        METADATA_LAST_MODIFIED_DATE,
        METADATA_REMOTE_LAST_UPDATE,
        METADATA_SYNCHRONIZED,
        METADATA_DELETED,
        METADATA_DIRTY,
        METADATA_DIRTY_CONTENT,
        METADATA_SIZE,
        METADATA_GUID,
        METADATA_MIME,
        METADATA_UPLOAD_CONTENT_STATUS,
        METADATA_IGNORE_PREVIEW,
        METADATA_UPLOAD_PERMANENT_ERRORS,
        METADATA_SYNC_STATUS,
        METADATA_EXPORTED
    };

    /**
     * Parallel to META_DATA_COL_NAMES: entry i is the type code of column i. Both arrays hold 31
     * entries, so a column added to one needs an entry at the same position in the other.
     */
    private static final int META_DATA_COL_TYPES[] = {
        1, // _ID
        1, // PARENT_FOLDER_ID
        0, // NAME
        0, // ITEM_PATH
        0, // ITEM_REMOTE_URL
        0, // ITEM_ETAG
        1, // ITEM_REMOTE_DIRTY
        0, // THUMBNAIL_PATH
        0, // THUMBNAIL_REMOTE_URL
        0, // THUMBNAIL_ETAG
        1, // THUMBNAIL_REMOTE_DIRTY
        0, // PREVIEW_PATH
        0, // PREVIEW_REMOTE_URL
        0, // PREVIEW_ETAG
        1, // PREVIEW_REMOTE_DIRTY
        1, // CREATION_DATE
        1, // MODIFICATION_DATE
        1, // LAST_MODIFIED
        1, // REMOTE_LAST_UPDATE
        1, // SYNCHRONIZED
        1, // DELETED
        1, // DIRTY
        1, // DIRTY_CONTENT
        1, // SIZE
        0, // GUID
        0, // MIME
        1, // UPLOAD_CONTENT_STATUS
        1, // METADATA_IGNORE_PREVIEW
        1, // UPLOAD_PERMANENT_ERRORS
        1, // SYNC_STATUS
        0, // EXPORTED
    };

    // The table used to save and retrieve the items stored by the media source
    private SQLTable metadataTable;
    /**
     * Same columns as metadataTable in a separate table; it is migrated and integrity-checked on
     * its own.
     */
    private SQLTable excludedMetadataTable;

    /**
     * The plugin must be assigned before createTables, since createMediaOrderedView and the
     * upgrade methods read it later.
     */
    public MediaMetadata(SourcePlugin source) {
        sourcePlugin = source;
        createTables(source);
    }

    /**
     * Runs from the constructor, so an override of getExtraColNames or getExtraColTypes sees
     * subclass fields before their initializers have run. Both tables get the same joined columns,
     * with names built from the source tag.
     */
    protected void createTables(SourcePlugin source) {
        metadataTable = (SQLTable)PlatformFactory.createTable(source.getTag()+"_metadata2", getColNames(), getColTypes(), 0, true);
        excludedMetadataTable = (SQLTable)PlatformFactory.createTable(source.getTag()+"_excluded_metadata2", getColNames(), getColTypes(), 0, true);
    }

    /**
     * Base names first, then subclass extras: two extra names give 33 columns, while null extras
     * leave the 31 base columns.
     */
    protected String[] getColNames() {
        return join(META_DATA_COL_NAMES, getExtraColNames());
    }

    protected int[] getColTypes() {
        return join(META_DATA_COL_TYPES, getExtraColTypes());
    }

    /**
     * Hook for subclasses; it must return names in the same order and count as getExtraColTypes,
     * because the two lists are joined separately and matched by position.
     */
    protected String[] getExtraColNames() {
        return null;
    }

    protected int[] getExtraColTypes() {
        return null;
    }

    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    /**
     * Delegates to the source plugin, which decides the view's ordering.
     */
    public MediaOrderedView createMediaOrderedView(Table metadata) {
        return sourcePlugin.createDetailedMediaOrderedView(metadata);
    }

    /**
     * The children of a folder are the rows of the main metadata table only; the excluded table is
     * not included.
     */
    @Override
    public Table getChildrenTable() {
        return getMetadataTable();
    }

    @Override
    public String getParentFolderIdColumn() {
        return METADATA_PARENT_FOLDER_ID;
    }

    @Override
    public String getChildIdColumn() {
        return METADATA_ID;
    }

    @Override
    public String getGuidColumn() {
        return METADATA_GUID;
    }

    public static void init() {
    }

    /**
     * Counts the non-null arrays first to size the result, then appends them in argument order.
     * Null arrays are skipped, so join(base, null) returns a copy of base.
     */
    private String[] join(String[] ...arrays) {
        int size = 0;
        for(String[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }

        List<String> list = new ArrayList<String>(size);
        for(String[] array : arrays) {
            if (array != null) {
                list.addAll(Arrays.asList(array));
            }
        }

        return list.toArray(new String[size]);
    }

    /**
     * Same null-skipping concatenation as the String version. For example, {1,0} joined with {1}
     * gives {1,0,1}.
     */
    private int[] join(int[] ...arrays) {
        int size = 0;
        for(int[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }

        int[] result = new int[size];
        int i = 0;
        for(int[] array : arrays) {
            if (array != null) {
                for (int n : array) {
                    result[i] = n; i++;
                }
            }
        }

        return result;
    }

    /* This upgrade works in 2 steps:
     * - First we migrate from the old version to version 2.0
     * - Then from version 2.0 we migrate to version 3.0
     */
    public void upgradeMetadata(String oldVersion) {
        // Only the exact string "3" counts as current, so any other value, null included, goes on
        // to the upgrade steps.
        if (MEDIA_METADATA_VERSION_3.equals(oldVersion)) {
            // No need to upgrade the metadata
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
            return;
        }

        String fromVersion = oldVersion;

        // Step one: the version-2 handler decides whether it can handle oldVersion, and if so
        // brings the data up to version 2 tables.
        if (MediaMetadataVersion2.handlesUpgradeFromMetadataVersion(oldVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata using old metadata handler");
            }
            MediaMetadataVersion2 oldMetadata = sourcePlugin.createMediaMetadataVersion2();
            if (oldMetadata != null) {
                oldMetadata.upgradeMetadata(oldVersion);
                // Data now sits in version 2 tables, so the second step below runs.
                fromVersion = "2";
            } else {
                // fromVersion stays as given, so the second step runs only if oldVersion was
                // itself "2".
                Log.error(TAG_LOG, "Cannot upgrade metadata: MediaMetadataVersion2 "
                        + "is null for source " + sourcePlugin.getTag());
            }

        }

        // Step two; it is reached either straight from oldVersion "2" or after step one succeeded.
        if ("2".equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion + " to version " + MEDIA_METADATA_VERSION_3);
            }
            migrateMetadataFromVersion2ToVersion3();
        }
    }

    private void migrateMetadataFromVersion2ToVersion3() {
        // A fresh handler is requested here as well, because it is the source of the version-2
        // tables to read from.
        MediaMetadataVersion2 oldMetadata = sourcePlugin.createMediaMetadataVersion2();
        if (oldMetadata == null) {
            Log.error(TAG_LOG, "Cannot upgrade metadata: MediaMetadataVersion2 "
                    + "is null for source " + sourcePlugin.getTag());
            return;
        }

        // Migrate the metadata table
        migrateMetadataFromVersion2ToVersion3(oldMetadata.getMetadataTable(), getMetadataTable());

        // Migrate the excluded metadata table
        migrateMetadataFromVersion2ToVersion3(oldMetadata.getExcludedMetadataTable(), getExcludedMetadataTable());
    }

    /**
     * Opens the target table and starts a transaction on it, then reads the whole v2 table and
     * inserts one new v3 row per v2 row. setTransactionSuccessful is reached only if every row was
     * inserted. Exceptions are logged and not rethrown, so the caller goes on to the next table
     * regardless.
     */
    private void migrateMetadataFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion2ToVersion3 tablev2=" + tablev2.getName() + " tablev3=" + tablev3.getName());
        }
        QueryResult qr = null;
        try {
            tablev3.open();
            // The transaction covers only the target table; the v2 table is only read.
            tablev3.beginTransaction();

            tablev2.open();

            // Create the map of properties to migrate
            Map<Integer, Integer> migrationMap = createMigrationMapFromVersion2ToVersion3(tablev2, tablev3);

            // An unfiltered query, so deleted and excluded-state rows are copied along with the
            // rest.
            qr = tablev2.query();
            while(qr.hasMoreElements()) {
                Tuple tuplev2 = qr.nextElement();
                // METADATA_ID is not in the migration map, so the id is never copied from the v2
                // row.
                Tuple tuplev3 = tablev3.createNewRow();
                migrateMetadataTupleFromVersion2ToVersion3(tuplev2, tuplev3, migrationMap);

                tablev3.insert(tuplev3);
            }

            // Commit is to be done before to close the table
            tablev3.setTransactionSuccessful();
        } catch(Exception ex) {
            // Reached before setTransactionSuccessful, so endTransaction below finishes the
            // transaction without marking it successful.
            Log.error(TAG_LOG, "Failed to migrate metadata from version 2 to version 3", ex);
        } finally {
            try {
                // Must run before the tables are closed, on both the success and the failure path.
                tablev3.endTransaction();
            } catch(Exception ex) {
                Log.error(TAG_LOG, "Transaction failed", ex);
            }

            // qr is still null if the failure came before the query; the resulting exception is
            // swallowed along with any close error.
            try { qr.close(); } catch(Exception ex) { }
            try { tablev2.close(); } catch(Exception ex) { }
            try { tablev3.close(); } catch(Exception ex) { }
        }
    }

    /**
     * Maps each v3 column index to the v2 column index it is filled from, covering 30 columns,
     * which is every base column except the id. A name missing in either table throws here, before
     * any row is read, and that exception reaches the caller's catch.
     */
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable tablev2, SQLTable tablev3) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        map.put(tablev3.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID), tablev2.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID));
        map.put(tablev3.getColIndexOrThrow(METADATA_NAME), tablev2.getColIndexOrThrow(METADATA_NAME));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_PATH), tablev2.getColIndexOrThrow(METADATA_ITEM_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_ETAG), tablev2.getColIndexOrThrow(METADATA_ITEM_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_PATH), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_PATH), tablev2.getColIndexOrThrow(METADATA_PREVIEW_PATH));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL), tablev2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_ETAG), tablev2.getColIndexOrThrow(METADATA_PREVIEW_ETAG));
        map.put(tablev3.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY), tablev2.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY));
        // Creation date is taken from the v2 order_date column.
        map.put(tablev3.getColIndexOrThrow(METADATA_CREATION_DATE), tablev2.getColIndexOrThrow("order_date"));
        // Three v3 columns (modification_date, last_modified and remote_last_update) all start
        // from the single v2 last_modified value.
        map.put(tablev3.getColIndexOrThrow(METADATA_MODIFICATION_DATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(tablev3.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(tablev3.getColIndexOrThrow(METADATA_REMOTE_LAST_UPDATE), tablev2.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        map.put(tablev3.getColIndexOrThrow(METADATA_SYNCHRONIZED), tablev2.getColIndexOrThrow(METADATA_SYNCHRONIZED));
        map.put(tablev3.getColIndexOrThrow(METADATA_DELETED), tablev2.getColIndexOrThrow(METADATA_DELETED));
        map.put(tablev3.getColIndexOrThrow(METADATA_DIRTY), tablev2.getColIndexOrThrow(METADATA_DIRTY));
        map.put(tablev3.getColIndexOrThrow(METADATA_DIRTY_CONTENT), tablev2.getColIndexOrThrow(METADATA_DIRTY_CONTENT));
        map.put(tablev3.getColIndexOrThrow(METADATA_SIZE), tablev2.getColIndexOrThrow(METADATA_SIZE));
        map.put(tablev3.getColIndexOrThrow(METADATA_GUID), tablev2.getColIndexOrThrow(METADATA_GUID));
        map.put(tablev3.getColIndexOrThrow(METADATA_MIME), tablev2.getColIndexOrThrow(METADATA_MIME));
        map.put(tablev3.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS), tablev2.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS));
        map.put(tablev3.getColIndexOrThrow(METADATA_IGNORE_PREVIEW), tablev2.getColIndexOrThrow(METADATA_IGNORE_PREVIEW));
        map.put(tablev3.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS), tablev2.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS));
        map.put(tablev3.getColIndexOrThrow(METADATA_SYNC_STATUS), tablev2.getColIndexOrThrow(METADATA_SYNC_STATUS));
        map.put(tablev3.getColIndexOrThrow(METADATA_EXPORTED), tablev2.getColIndexOrThrow(METADATA_EXPORTED));

        return map;
    }

    /**
     * Copies each mapped v2 field into its v3 column; columns outside the map keep whatever
     * createNewRow put in them.
     */
    private void migrateMetadataTupleFromVersion2ToVersion3(Tuple tuplev2, Tuple tuplev3, Map<Integer, Integer> migrationMap) throws IOException {
        // Copy all the fields using the map of column indexes to migrate
        for(Integer indexv3 : migrationMap.keySet()) {
            tuplev3.setField(indexv3, tuplev2.getFieldOrNullIfUndefined(migrationMap.get(indexv3)));
        }
    }
}
