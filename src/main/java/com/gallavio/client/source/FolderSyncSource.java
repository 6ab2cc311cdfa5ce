/*
 * Writes incoming folder items into a local folders table during a sync and maps server guids back
 * to local row keys. Add, update and delete each open the table, do their write and close it in a
 * finally block, and any failure becomes a NonBlockingSyncException with code 10. Parent links are
 * stored as local ids looked up through Folders by guid, and once the sync ends a ParentResolver
 * pass runs over the folders. The enumeration hooks and cancel are empty, and getItemContent
 * returns the item unchanged.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FolderSyncSource extends BaseSyncSource implements SapiSyncSource, TwinDetectionSource {

    private static final String TAG_LOG = FolderSyncSource.class.getSimpleName();

    private static final String FOLDER_DATA_TAG = "folders";

    /**
     * Folders supplies both the table, cached below at construction, and the guid-to-id lookup
     * used for parent links.
     */
    private final Folders folders;
    private final Table foldersTable;
    private final Controller controller;

    public FolderSyncSource(SourceConfig config, Folders folders, Controller controller) {
        super(config);
        this.folders = folders;
        this.foldersTable = folders.getTable();
        this.controller = controller;
    }

    public int addItem(SyncItem item) throws SyncException {
        try {
            // The table is opened before the tuple is built because createNewRow is called on it.
            foldersTable.open();
            Tuple tuple = createTupleFromSyncItem((FolderSyncItem)item, false);
            if (tuple != null) {
                foldersTable.insert(tuple);
                // The item takes the new row's key, so later updates and deletes, which parse that
                // key as a Long, reach the same row.
                item.setKey(tuple.getKey().toString());
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            // Any exception lands here, including a ClassCastException from a non-folder item.
            // Errors while closing the table are ignored.
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {}
        }
        // When the item has no folder, no tuple is built and nothing is inserted, yet 0 is still
        // returned.
        return 0;
    }

    public int updateItem(SyncItem item) throws SyncException {
        try {
            foldersTable.open();
            Tuple tuple = createTupleFromSyncItem((FolderSyncItem)item, true);
            if (tuple != null) {
                foldersTable.update(tuple);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {}
        }
        return 0;
    }

    public int deleteItem(String key) throws SyncException {
        try {
            foldersTable.open();
            // A non-numeric key makes Long.valueOf throw NumberFormatException, which is caught
            // below and rethrown as the sync exception.
            foldersTable.delete(Long.valueOf(key));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {}
        }
        return 0;
    }

    /**
     * For an update the row is created with the item's existing key, and for an add it comes from
     * createNewRow(). The method returns null when the folder is missing or the key is not
     * numeric, and both callers then skip the write.
     */
    private Tuple createTupleFromSyncItem(FolderSyncItem item, boolean update) {
        Tuple tuple = null;
        Folder folder = item.getFolder();
        if (folder == null) {
            Log.error(TAG_LOG, "Folder not set");
        } else {
            if (update) {
                try {
                    Long itemKey = Long.valueOf(item.getKey());
                    tuple = foldersTable.createNewRow(itemKey);
                } catch (NumberFormatException ex) {
                    Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
                    return tuple;
                }
            } else {
                tuple = foldersTable.createNewRow();
            }
            if (tuple != null) {
                tuple.setField(tuple.getColIndexOrThrow("name"), folder.getName());
                tuple.setField(tuple.getColIndexOrThrow("device_name"), folder.getDeviceName());
                tuple.setField(tuple.getColIndexOrThrow("media_types"), Folders.joinValues(folder.getMediaTypes()));
                tuple.setField(tuple.getColIndexOrThrow("status"), folder.getStatus());
                tuple.setField(tuple.getColIndexOrThrow("guid"), folder.getGuid());
                tuple.setField(tuple.getColIndexOrThrow("last_update"), folder.getLastUpdate());
                tuple.setField(tuple.getColIndexOrThrow("type"), folder.getType());
                // Every row written here is stored with synchronized set to 1 and with dirty and
                // deleted set to 0.
                tuple.setField(tuple.getColIndexOrThrow("synchronized"), 1L);
                tuple.setField(tuple.getColIndexOrThrow("dirty"), 0L);
                tuple.setField(tuple.getColIndexOrThrow("deleted"), 0L);
                // A null or empty parent guid stores -1 as parent_id; any other guid is looked up
                // through Folders.
                if (StringUtil.isNotNullNorEmpty(folder.getParentGuid())) {
                    tuple.setField(tuple.getColIndexOrThrow("parent_id"), folders.retrieveFolderIdFromGuid(folder.getParentGuid()));
                } else {
                    tuple.setField(tuple.getColIndexOrThrow("parent_id"), -1L);
                }
            }
        }
        return tuple;
    }

    @Override
    public void endSync() throws SyncException {
        // The base class finishes its own end-of-sync work before parent resolution runs.
        super.endSync();
        resolveUnknownParents();
    }

    private void resolveUnknownParents() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resolveUnknownParents");
        }

        ParentResolver parentResolver = new ParentResolver(folders, controller);
        // The key names "id" and "parentid" match the JSON keys Folder reads for guid and parent
        // guid.
        ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo(
                getConfig().getRemoteUri(),
                getDataTag(),
                "id",
                "parentid");
        parentResolver.resolveUnknownParentsForChildren(folders, resolverInfo);
    }

    protected void initAllItems() throws SyncException {
        // not used here
    }

    protected void initNewItems() throws SyncException {
        // not used here
    }

    protected void initUpdItems() throws SyncException {
        // not used here
    }

    protected void initDelItems() throws SyncException {
        // not used here
    }

    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        // no need to fetch item content, we already have everything
        return item;
    }

    public void cancel() {
        // not used here
    }

    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
        Log.error(TAG_LOG, "This sync source does not support labels");
    }

    /**
     * Every item this source creates is a FolderSyncItem, which the casts in addItem and
     * updateItem depend on.
     */
    public SapiSyncItem createSyncItem(
        String key, String type, char state, String parent, JSONObject json,
        String serverUrl
    ) throws JSONException {
        return new FolderSyncItem(key, type, state, parent, json, serverUrl);
    }

    /**
     * Returns the key of the first row whose guid column matches, as a string. It returns null
     * when no row matches or an IOException occurs. The query result is closed before the table.
     */
    public String getItemLuid(String guid) {
        String s = null;
        QueryResult qr = null;
        try {
            foldersTable.open();
            QueryFilter qf = foldersTable.createQueryFilter();
            qf.setValueFilter(foldersTable.getColIndexOrThrow("guid"), true, 0, guid);
            qf.setProjection(new String[] {"_id", "guid" });
            qr = foldersTable.query(qf);
            if (qr != null && qr.hasMoreElements()) {
                Tuple itemTuple = qr.nextElement();
                s = String.valueOf(itemTuple.getKey());
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ioe);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                foldersTable.close();
            } catch (IOException e) {}
        }
        return s;
    }

    @Override
    public String getDataTag() {
        return FOLDER_DATA_TAG ;
    }

    public boolean exchangesBinaries() {
        return false;
    }

    /**
     * Reports no twin for any item.
     */
    public SyncItem findTwin(SyncItem item) {
        return null;
    }

}
