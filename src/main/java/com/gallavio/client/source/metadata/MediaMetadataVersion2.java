package com.gallavio.client.source.metadata;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Schema of the media metadata tables at version 2, with the migrations that bring version 0 and 1
 * tables up to it. Subclasses add type specific columns through the getExtra* hooks.
 */
public class MediaMetadataVersion2 {

    private static final String TAG_LOG = MediaMetadataVersion2.class.getSimpleName();

    // Upload content status values
    public static final long ITEM_NOT_UPLOADED = 0L;
    public static final long ITEM_PARTIALLY_UPLOADED = 1L;
    public static final long ITEM_COMPLETELY_UPLOADED = 2L;
    public static final long ITEM_UPLOAD_PENDING = 3L;
    public static final long ITEM_NOT_YET_VALIDATED = 4L;
    public static final long ITEM_ILLICIT = 5L;
    public static final long ITEM_COPYRIGHTED = 6L;
    public static final long ITEM_INFECTED = 7L;

    // Supported metadata versions
    public static final String MEDIA_METADATA_VERSION = "2";

    public static final String MEDIA_METADATA_VERSION_0 = "0";
    public static final String MEDIA_METADATA_VERSION_1 = "1";
    public static final String MEDIA_METADATA_VERSION_2 = "2";

    public static final String METADATA_ID = "id";
    
    /** Metadata column: last modified date */
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    
    /** Metadata column: ordered date */
    public static final String  METADATA_ORDER_DATE = "order_date";

    public static final String METADATA_MIME = "mime";

    public static final String METADATA_GUID = "guid";

    public static final String METADATA_DELETED = "deleted";

    public static final String METADATA_DIRTY_CONTENT = "dirty_content";

    public static final String METADATA_SYNCHRONIZED = "synchronized";

    public static final String METADATA_DIRTY = "dirty";

    public static final String METADATA_NAME = "name";

    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";

    public static final String METADATA_PREVIEW_PATH = "preview_path";

    public static final String METADATA_ITEM_PATH = "item_path";

    public static final String METADATA_SIZE = "size";

    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";

    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";

    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";

    public static final String METADATA_REMOTE_CRC = "remote_crc";

    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";

    public static final String METADATA_ITEM_BLACK_LISTED = "blacklisted";

    public static final String METADATA_SYNC_STATUS = "sync_status";

    public static final String METADATA_EXPORTED = "exported";

    public static final String METADATA_ITEM_ETAG = "item_etag";

    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";

    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";

    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";

    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";

    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";

    public static final String METADATA_PREVIEW_ETAG = "preview_etag";

    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";


    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";


    private static final String[] META_DATA_COL_NAMES = {
        METADATA_ID,
        METADATA_NAME,
        METADATA_THUMBNAIL_PATH,
        METADATA_PREVIEW_PATH,
        METADATA_ITEM_PATH,
        METADATA_ORDER_DATE,
        METADATA_LAST_MODIFIED_DATE,
        METADATA_SYNCHRONIZED,
        METADATA_DELETED,
        METADATA_DIRTY,
        METADATA_DIRTY_CONTENT,
        METADATA_SIZE,
        METADATA_GUID,
        METADATA_MIME,
        METADATA_ITEM_REMOTE_URL,
        METADATA_UPLOAD_CONTENT_STATUS,
        METADATA_IGNORE_PREVIEW,
        METADATA_REMOTE_CRC,
        METADATA_UPLOAD_PERMANENT_ERRORS,
        METADATA_ITEM_BLACK_LISTED,
        METADATA_SYNC_STATUS,
        METADATA_EXPORTED
    };

    /** Metadata added in version 1 */
    private static final String[] META_DATA_COL_NAMES_VERSION_1 = {
        METADATA_ITEM_ETAG,
        METADATA_ITEM_REMOTE_DIRTY,
        METADATA_THUMBNAIL_REMOTE_URL,
        METADATA_THUMBNAIL_ETAG,
        METADATA_THUMBNAIL_REMOTE_DIRTY,
        METADATA_PREVIEW_REMOTE_URL,
        METADATA_PREVIEW_ETAG,
        METADATA_PREVIEW_REMOTE_DIRTY
    };

    /** Metadata added in version 2 */
    private static final String[] META_DATA_COL_NAMES_VERSION_2 = {
    	METADATA_PARENT_FOLDER_ID
    };

    /**
     * Must stay index aligned with META_DATA_COL_NAMES, since join concatenates names and types in
     * the same order; adding a name without a type shifts every later column's type.
     */
    private static final int[] META_DATA_COL_TYPES = {
        1, // id
        0, // name
        0, // thumbnail_path
        0, // preview_path
        0, // item_path
        1, // order_date
        1, // last_modified_date
        1, // synchronized
        1, // deleted
        1, // dirty
        1, // dirty_content
        1, // size
        0, // guid
        0, // mime
        0, // item_remote_url
        1, // upload_content_status
        1, // ignore_preview
        0, // remote_crc
        1, // upload permanent errors
        1, // item_black_listed
        1, // sync_status
        0, // exported
    };

    /** Metadata types for columns added in version 1 */
    private static final int[] META_DATA_COL_TYPES_VERSION_1 = {
        0, // item etag
        1, // item remote dirty
        0, // thumbnail_remote_url
        0, // thumbnail etag
        1, // thumbnail remote dirty
        0, // preview_remote_url
        0, // preview etag
        1, // preview remote dirty
    };

    /** Metadata types for columns added in version 2 */
    private static final int[] META_DATA_COL_TYPES_VERSION_2 = {
    	1 // parent folder id
    };

    /**
     * Also index aligned with META_DATA_COL_NAMES; order_date is the only base column with a
     * nonzero constraint.
     */
    protected static final int[] META_DATA_COL_CONSTRAINTS = {
        0, //id
        0, //name
        0, //thumbnail_path
        0, //preview_path
        0, //item_path
        1, //order_date
        0, //last_modified_date
        0, //synchronized
        0, //deleted
        0, //dirty
        0, //dirty_content
        0, //size
        0, //guid
        0, //mime
        0, //item_remote_url
        0, // upload_content_status
        0, // ignore_preview
        0, // remote_crc
        0, // upload permanent errors
        0, //item_black_listed
        0, // sync_status
        0, // exported
    };

    /**
     * Index aligned with META_DATA_COL_NAMES_VERSION_1.
     */
    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_1 = {
        0, // item_etag,
        0, // item_remote_dirty,
        0, // thumbnail_remote_url,
        0, // thumbnail_etag,
        0, // thumbnail_remote_dirty,
        0, // preview_remote_url,
        0, // preview_etag,
        0, // preview_remote_dirty,
    };

    /**
     * Index aligned with META_DATA_COL_NAMES_VERSION_2.
     */
    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_2 = {
        0, // parent_folder_id,
    };

    /** Metadata table for the source managed by this plugin */
    private SQLTable metadataTable;
    /** Excluded metadata table for the source managed by this plugin */
    private SQLTable excludedMetadataTable;

    /**
     * Maps server error codes to upload status values; only three codes are mapped, so any other
     * code has no entry here.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus = new HashMap<String, Long>();

    static {
      sapiErrorCodeToUploadStatus.put("MED-1016", ITEM_ILLICIT); // Illicit file
      sapiErrorCodeToUploadStatus.put("MED-1017", ITEM_NOT_YET_VALIDATED); // File not yet validated
      sapiErrorCodeToUploadStatus.put("MED-1021", ITEM_INFECTED); // File is infected
    }
    /** Reference to the plugin, needed to create the tables */
    private SourcePlugin sourcePlugin;

    /**
     * Both tables are created during construction, so a subclass's getExtra* overrides run before
     * the subclass constructor body and must not rely on its instance fields.
     */
    public MediaMetadataVersion2(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        createTables(sourcePlugin);
    }

    /**
     * The two tables share one schema and differ only by the name suffix after the plugin tag.
     */
    protected void createTables(SourcePlugin sourcePlugin) {
        metadataTable = (SQLTable)PlatformFactory.createTable(sourcePlugin.getTag() + "_metadata",
            getColNames(), getColTypes(), getColConstraints(), 0, true);

        excludedMetadataTable = (SQLTable)PlatformFactory.createTable(sourcePlugin.getTag() + "_excluded_metadata",
            getColNames(), getColTypes(), getColConstraints(), 0, true);
    }

    /**
     * The order is base, extra, version 1, version 2, and getColTypes and getColConstraints must
     * use the same order so index i refers to the same column in all three arrays. For example,
     * with seven extra columns, parent_folder_id is column 22 + 7 + 8 = 37.
     */
    protected String[] getColNames(){
        return join(META_DATA_COL_NAMES, getExtraColNames(), META_DATA_COL_NAMES_VERSION_1, META_DATA_COL_NAMES_VERSION_2);
    }

    protected int[] getColTypes(){
        return join(META_DATA_COL_TYPES, getExtraColTypes(), META_DATA_COL_TYPES_VERSION_1, META_DATA_COL_TYPES_VERSION_2);
    }

    /**
     * A subclass that returns extra names but no extra constraints yields a shorter constraints
     * array than the names array.
     */
    protected int[] getColConstraints(){
    	return join(META_DATA_COL_CONSTRAINTS, getExtraColConstraints(), META_DATA_COL_CONSTRAINTS_VERSION_1, META_DATA_COL_CONSTRAINTS_VERSION_2);

    }
    /**
     * Null means no extra columns; join skips null arrays.
     */
    protected String[] getExtraColNames() {
        return null;
    }

    protected int[] getExtraColTypes() {
        return null;
    }

    protected int[] getExtraColConstraints() {
       return null;
    }

    /**
     * Returns the metadata table of the source managed by this plugin
     * @return the metadata table
     */
    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    /**
     * Returns the excluded metadata table for the source managed by this plugin
     * @return the excluded metadata table
     */
    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    // Concatenates the given arrays, skipping null ones
    private String[] join(String[]... arrays) {
        int size = 0;
        for(String[] as : arrays) {
            if (as != null) {
                size += as.length;
            }
        }
        List<String> l = new ArrayList<String>(size);
        for (String[] as : arrays) {
            if (as != null) {
                l.addAll(Arrays.asList(as));
            }
        }
        // Size is precomputed, so toArray fills the given array rather than allocating a new one.
        return l.toArray(new String[size]);
    }

    // Concatenates the given arrays, skipping null ones
    private int[] join(int[]... arrays){
        int size = 0;
        for(int[] as : arrays) {
            if (as != null) {
                size += as.length;
            }
        }

        int[] out = new int[size];
        int i = 0;
        for (int[] as : arrays) {
            if (as != null) {
                for (int a : as) {
                    out[i] = a;
                    i++;
                }
            }
        }
        return out;
    }

    // METADATA MIGRATIONS

    /**
     * Return true if this plugin needs to upgrade the metadata schema from
     * the given metadata version.
     * If this method returns true, the method upgradeMetadata will be called
     * to perform the necessary schema upgrade.
     *
     * @param version the version of the current schema or data
     * @return true if this plugin needs to upgrade the metadata from that version,
     *         false otherwise
     */
    public static boolean handlesUpgradeFromMetadataVersion(String version) {
        // A null version is treated as version 0.
        return version == null || MEDIA_METADATA_VERSION_0.equals(version) ||
                MEDIA_METADATA_VERSION_1.equals(version);
    }

    /**
     * Upgrade the metadata schema/data for the tables owned by this plugins from a version
     * to the current one (as established by the MEDIA_METADATA_VERSION constant).
     * It is possible to check if handling the upgrade to the latest version is
     * supported using the handlesUpgradeFromMetadataVersion method.
     *
     * @param fromVersion the version from which migrate
     */
    public void upgradeMetadata(String fromVersion) {
        // Steps are applied in sequence, so a version 0 table goes through 0 to 1 and then 1 to 2
        // in a single call. Any version other than null, 0, 1 or 2 does nothing.
        if (MEDIA_METADATA_VERSION_2.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
            return;
        }

        if (fromVersion == null || MEDIA_METADATA_VERSION_0.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion + " to version 1");
            }
            migrateMetadataFromVersion0ToVersion1();
            // Reassigned so the next step also runs.
            fromVersion = MEDIA_METADATA_VERSION_1;
        }

        if (MEDIA_METADATA_VERSION_1.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata from version " + fromVersion + " to version 2");
            }
            migrateMetadataFromVersion1ToVersion2();
        }
    }

    private void migrateMetadataFromVersion0ToVersion1() {
        migrateMetadataFromVersion0ToVersion1(getMetadataTable());
        migrateMetadataFromVersion0ToVersion1(getExcludedMetadataTable());
    }
    
    private void migrateMetadataFromVersion1ToVersion2() {
        migrateMetadataFromVersion1ToVersion2(getMetadataTable());
        migrateMetadataFromVersion1ToVersion2(getExcludedMetadataTable());
    }
    
    /**
     * A schema failure is only logged; the data pass still runs afterwards, and its
     * getColIndexOrThrow calls throw if the new columns are missing, which that pass catches and
     * logs.
     */
    private void migrateMetadataFromVersion0ToVersion1(SQLTable table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion0ToVersion1: " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();

            // Each column is added through the wrapper, which logs and swallows its own failure,
            // so one column that already exists does not stop the others or roll back the
            // transaction.
            addColumn(table, METADATA_ITEM_ETAG, "text");
            addColumn(table, METADATA_ITEM_REMOTE_DIRTY, "integer");
            addColumn(table, METADATA_THUMBNAIL_REMOTE_URL, "text");
            addColumn(table, METADATA_THUMBNAIL_ETAG, "text");
            addColumn(table, METADATA_THUMBNAIL_REMOTE_DIRTY, "integer");
            addColumn(table, METADATA_PREVIEW_REMOTE_URL, "text");
            addColumn(table, METADATA_PREVIEW_ETAG, "text");
            addColumn(table, METADATA_PREVIEW_REMOTE_DIRTY, "integer");

            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table " + table.getName(), ex);
            }
        } finally {
            try {
                // Close errors are ignored so they cannot hide the outcome already logged above.
                table.endTransaction();
                table.close();
            } catch (Exception ex) { }
        }

        // Runs after the schema transaction is closed, because it reads the new remote URL
        // columns.
        migrateDataFromVersion0ToVersion1(table);
    }
    
    private void migrateMetadataFromVersion1ToVersion2(SQLTable table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion1ToVersion2: " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();
            // Existing rows get -1 as parent folder id
            addColumn(table, METADATA_PARENT_FOLDER_ID, "integer", String.valueOf(-1L));
            table.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table " + table.getName(), ex);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) { }
        }
    }

    private void addColumn(SQLTable table, String columnName, String columnDef) {
        try {
            table.addColumn(columnName, columnDef);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add column: " + columnName, ex);
        }
    }

    private void addColumn(SQLTable table, String columnName, String columnDef, String defaultValue) {
        try {
            table.addColumn(columnName, columnDef, defaultValue);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add column: " + columnName, ex);
        }
    }

    /**
     * Moves remote URIs out of the local path columns. The thumbnail and preview URIs are copied
     * into the new remote URL columns, and an item URI into the existing item remote URL column
     * when that holds none.
     */
    private void migrateDataFromVersion0ToVersion1(Table table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateDataFromVersion0ToVersion1: " + table.getName());
        }

        Vector<Table.BulkOperation> updateList = new Vector<Table.BulkOperation>();
        QueryResult results = null;

        try {
            table.open();

            results = table.query();
            int colItemPath = table.getColIndexOrThrow(METADATA_ITEM_PATH);
            int colThumbPath = table.getColIndexOrThrow(METADATA_THUMBNAIL_PATH);
            int colPreviewPath = table.getColIndexOrThrow(METADATA_PREVIEW_PATH);
            int colThumbRemoteURL = table.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL);
            int colPreviewRemoteURL = table.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL);
            int colItemRemoteURL = table.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL);

            while (results.hasMoreElements()) {

                Tuple t = results.nextElement();
                // The new row carries only the key and the changed fields, so the update touches
                // only those fields.
                Tuple newT = table.createNewRow(t.getKey());

                String thumb = t.getStringFieldOrNullIfUndefined(colThumbPath);
                String item = t.getStringFieldOrNullIfUndefined(colItemPath);
                String preview = t.getStringFieldOrNullIfUndefined(colPreviewPath);

                boolean needsUpdate = false;

                if (MediaMetadataUtils.isRemoteURI(item)) {
                    newT.setField(colItemPath, "");
                    if (!MediaMetadataUtils.isRemoteURI(t.getStringFieldOrNullIfUndefined(colItemRemoteURL))) {
                        newT.setField(colItemRemoteURL, item);
                    }
                    needsUpdate = true;
                }

                if (MediaMetadataUtils.isRemoteURI(thumb)) {
                    newT.setField(colThumbPath, "");
                    newT.setField(colThumbRemoteURL, thumb);
                    needsUpdate = true;
                }

                if (MediaMetadataUtils.isRemoteURI(preview)) {
                    newT.setField(colPreviewPath, "");
                    newT.setField(colPreviewRemoteURL, preview);
                    needsUpdate = true;
                }

                // Rows without remote URIs are not written back.
                if (needsUpdate) {
                    // 1 = update operation
                    Table.BulkOperation bo = table.new BulkOperation(1, newT);
                    updateList.addElement(bo);
                }
            }
            if (updateList.size() > 0) {
                try {
                    // All updates are sent in one bulk call after the scan, so rows are not
                    // modified while the query result is still being iterated.
                    table.bulkOperations(updateList);
                } catch (Exception e) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Cannot migrate data for table " + table.getName(), e);
                    }
                }
            }
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate data for for table " + table.getName(), ex);
            }
        } finally {
            try {
                table.close();
            } catch (Exception ex) { }
            if (results != null) {
                try {
                    results.close();
                } catch (Exception ex) { }
            }

        }

    }
}
