/*
 * Resolves child rows whose parent folder id is the placeholder -2 by asking the server for their
 * parent GUIDs. resolveUnknownParentsForChildren scans the children table, groups GUID-to-id pairs
 * into batches of up to METADATA_DOWNLOAD_LIMIT, and hands each batch to
 * resolveUnknownParentForItems. That method calls getRemoteItems for one remote getItems request,
 * maps each parent GUID to a local folder id through Folders, and writes the found ids back with
 * bulk operations. ResolverInfo supplies the remote URI, data tag and JSON field names. The
 * children table stays open from the scan through every batch write.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class ParentResolver {
    
    private static final String TAG_LOG = ParentResolver.class.getSimpleName();

    /**
     * Maximum distinct GUIDs per remote request; for example 250 unresolved rows give batches of
     * 100, 100 and 50.
     */
    private static final int METADATA_DOWNLOAD_LIMIT = 100;
    
    private final Folders folders;

    private final Configuration configuration;

    public ParentResolver(Folders folders, Controller controller) {
        this.folders = folders;
        this.configuration = controller.getConfiguration();
    }
    
    /**
     * Exceptions are logged, not thrown; an exception from the remote request of one batch reaches
     * the outer catch and skips all remaining batches, while bulk-write failures are caught per
     * batch.
     */
    public void resolveUnknownParentsForChildren(FolderChildren children, ResolverInfo resolverInfo) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parents");
        }

        Table childrenTable = children.getChildrenTable();
        QueryResult qr = null;

        try {
            childrenTable.open();

            int itemIdIdx = childrenTable.getColIndexOrThrow(children.getChildIdColumn());
            int itemGuidIdx = childrenTable.getColIndexOrThrow(children.getGuidColumn());
            int itemParentIdIdx = childrenTable.getColIndexOrThrow(children.getParentFolderIdColumn());

            // -2 marks an unknown parent
            QueryFilter qf = new QueryFilter();
            qf.setValueFilter(itemParentIdIdx, true, 0, -2L);
            qr = childrenTable.query(qf);

            // Here we have to retrieve GUIDs and resolve the unknown parent
            // We do the remote query but not for all the items at the same time
            HashMap<String, Long> items = new HashMap<String, Long>();
            Vector<HashMap<String, Long>> batches = new Vector<HashMap<String, Long>>();

            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();

                Long itemId = item.getLongFieldOrNullIfUndefined(itemIdIdx);
                String itemGuid = item.getStringFieldOrNullIfUndefined(itemGuidIdx);

                // Rows lacking an id or GUID cannot be looked up remotely and are skipped.
                if ((itemId != null) && (itemGuid != null)) {
                    // A repeated GUID overwrites the earlier id, so a batch's size counts distinct
                    // GUIDs.
                    items.put(itemGuid, itemId);
                }

                // Sets a full batch aside while scanning; all batches, including the leftover
                // partial one, are sent after the scan ends.
                if (items.size() >= METADATA_DOWNLOAD_LIMIT) {
                    batches.add(items);
                    items = new HashMap<String, Long>();
                }
            }
            if (!items.isEmpty()) {
                batches.add(items);
            }
            // The scan result is closed before any remote call, and nulling it keeps finally from
            // closing it twice.
            qr.close();
            qr = null;
            for (HashMap<String, Long> batch : batches) {
                resolveUnknownParentForItems(batch, childrenTable, itemParentIdIdx, resolverInfo);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while resolving unknown parents", e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                childrenTable.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Rows whose parent GUID still maps to -2 keep their placeholder and are picked up again on
     * the next resolve run.
     */
    private void resolveUnknownParentForItems(HashMap<String, Long> items, Table childrenTable, int parentIdIdx, ResolverInfo resolverInfo) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parent for items: " + items.size());
        }
        
        // Get the remote items with their parent guids
        Vector<RemoteItemInfo> remoteItems = getRemoteItems(items, resolverInfo);

        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

        for (RemoteItemInfo remoteItemInfo : remoteItems) {
            String itemParentGuid = remoteItemInfo.itemParentGuid;

            // A return of -2 is treated the same as the placeholder stored in the children table.
            long parentFolderId = folders.retrieveFolderIdFromGuid(itemParentGuid);
            if (parentFolderId != -2L) {
                // The item has now a parent ID
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Found parent id: " + parentFolderId);
                }
                // Found the parent. Update the item
                Tuple updated = childrenTable.createNewRow(remoteItemInfo.itemId);
                updated.setField(parentIdIdx, parentFolderId);

                Table.BulkOperation op = childrenTable.new BulkOperation(1, updated);

                operations.add(op);
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Parent is still unknown");
                }
            }
        }

        // The bulk call is skipped when nothing resolved; a failure is logged so later batches
        // still run.
        if (!operations.isEmpty()) {
            try {
                childrenTable.bulkOperations(operations);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to apply bulk operations", ex);
            }
        }
    }

    /**
     * Sends the batch's GUIDs as one JSON array and pairs each returned object with its local id;
     * non-object entries and GUIDs absent from the batch are dropped.
     */
    private Vector<RemoteItemInfo> getRemoteItems(HashMap<String,Long> items, ResolverInfo resolverInfo) {
        JSONArray itemsGuids = new JSONArray();
        Set<String> guids = items.keySet();
        for (String guid : guids) {
            itemsGuids.put(guid);
        }

        SapiSyncHandler.FullSet fullset = createSapiSyncHandler().
            getItems(resolverInfo.remoteUri, resolverInfo.dataTag, itemsGuids, null, null, null);

        Vector<RemoteItemInfo> result = new Vector<RemoteItemInfo>();

        JSONArray remoteItems = fullset.items;

        for (int i = 0; i < remoteItems.length(); ++i) {
            JSONObject remoteItem = remoteItems.optJSONObject(i);
            if (remoteItem != null) {
                String itemGuid = remoteItem.optString(resolverInfo.jsonGuidField);
                Long itemId = items.get(itemGuid);

                if (itemId != null) {
                    String itemParentGuid = remoteItem.optString(resolverInfo.jsonParentGuidField);
                    RemoteItemInfo remoteItemInfo = new RemoteItemInfo(itemId, itemGuid, itemParentGuid);
                    result.add(remoteItemInfo);
                }
            }
        }
        return result;
    }

    /**
     * Called once per batch, so each remote request gets a fresh handler; subclasses can override
     * it to supply another.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    private class RemoteItemInfo {
        public Long itemId;
        public String itemGuid;
        public String itemParentGuid;

        RemoteItemInfo(Long itemId, String itemGuid, String itemParentGuid) {
            this.itemId         = itemId;
            this.itemGuid       = itemGuid;
            this.itemParentGuid = itemParentGuid;
        }
    }

    /**
     * Describes one remote collection: where to query and which JSON fields hold an item's GUID
     * and its parent's GUID.
     */
    public static class ResolverInfo {
        public String remoteUri;
        public String dataTag;
        public String jsonGuidField;
        public String jsonParentGuidField;

        public ResolverInfo(String remoteUri, String dataTag, String jsonGuidField, String jsonParentGuidField) {
            this.remoteUri = remoteUri;
            this.dataTag = dataTag;
            this.jsonGuidField = jsonGuidField;
            this.jsonParentGuidField = jsonParentGuidField;
        }
    }
}
