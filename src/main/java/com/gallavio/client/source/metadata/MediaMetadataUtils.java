package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Utility class to perform common operation on media metadata
 *
 */
public class MediaMetadataUtils {

    private static final String TAG_LOG = MediaMetadataUtils.class.getSimpleName();
    /**
     * This maps server error codes to the upload_content_status values used by the checks below
     * (for example, 5 is tested by isIllicit). A new code needs a matching entry here for it to
     * change an item's status.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus = new HashMap<String, Long>();
    static {
        // illicit
        sapiErrorCodeToUploadStatus.put("MED-1016", 5L);
        // not yet validated
        sapiErrorCodeToUploadStatus.put("MED-1017", 4L);
        // infected
        sapiErrorCodeToUploadStatus.put("MED-1021", 7L);
    }

    /**
     * Adds the given item to the table.
     *
     * @param item the item
     * @param table the source table
     * @return true if item has been added, false otherwise
     */
    public static boolean addItem(Tuple item, Table table) {
        boolean res = false;
        try {
            table.open();
            table.insert(item);
            res = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add item to table", ex);
        } finally {
            // Close errors are ignored, so the returned flag reflects only the insert itself.
            try { table.close(); } catch (IOException ex) {}
        }
        return res;
    }

    /**
     * Update the given item to the table.
     *
     * @param item the item
     * @param table the source table
     * @return true if item has been updated, false otherwise
     */
    public static boolean updateItem(Tuple item, Table table) {
        boolean res = false;
        try {
            table.open();
            table.update(item);
            res = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item to table", ex);
        } finally {
            try { table.close(); } catch (IOException ex) {}
        }
        return res;
    }

    /**
     * Perform the necessary operations to remove the given item from the table:
     *  - removes the thumbnail and preview files (if any)
     *  - removes the item using table API
     *
     * @param itemKey the item key
     * @param table the source table
     * @return true if item has been removed, false otherwise
     */
    public static boolean removeItem(Object itemKey, Table table) {
        boolean res = false;
        try {
            // The tuple is loaded before the row is deleted, so that its thumbnail and preview
            // paths are still available for removing the files.
            Tuple item = retrieveItemTuple(itemKey, table);
            // Thumbnail removal swallows its own errors, so a missing or undeletable file never
            // stops the row from being deleted.
            removeItemThumbnail(item, "thumbnail_path");
            removeItemThumbnail(item, "preview_path");
            table.open();
            table.delete(itemKey);
            res = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from table: " + itemKey, ex);
        } finally {
            try { table.close(); } catch (IOException ex) {}
        }
        return res;
    }

    /**
     * Removes the item thumbnail given the thumbnail column to be used
     * 
     * @param item the item
     * @param colName the thumbnail column name
     */
    private static void removeItemThumbnail(Tuple item, String colName) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItemThumbnail " + colName);
        }
        try {
            // A missing column throws and is caught below. An undefined value yields null and the
            // method returns quietly.
            String path = item.getStringFieldOrNullIfUndefined(item
                    .getColIndexOrThrow(colName));
            if (StringUtil.isNullOrEmpty(path)) {
                return;
            }
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Removed thumbnail: " + path);
                }
            } else {
                Log.error(TAG_LOG, "File " + path + " does not exist");
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unable to remove thumbnail", t);
        }
    }
    

    /**
     * Retrieves the item tuple by key.
     *
     * @param key the item key
     * @param table the source table
     * @return Tuple wrapping item data
     */
    public static Tuple retrieveItemTuple(Object key, Table table) {
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query(new QueryFilter(key));
            // Only the first matching tuple is returned. If nothing matches, or the query fails
            // with an IOException, the result is null.
            if (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                return tuple;
            }
            return null;
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
            return null;
        } finally {
            // The result set is closed before the table, and close errors are ignored so that they
            // cannot replace the value being returned.
            try {
                if (qr != null) {
                    qr.close();
                }
            } catch (Exception ex) {
            }
            try { table.close(); } catch (IOException ex) {}
        }
    }

    /**
     * Retrieves the tuples of all the items with the given ids.
     * If more than 100 items are passed, perform several queries.
     * 
     * @param keys the items key collection
     * @param table the table
     * @return  Vector of the tuples (if none it returns an empty Vector)
     */
    public static Vector retrieveItemsTuples(Vector keys, Table table) {

        Vector res;

        // Keys are queried in batches of at most 100. For example, 250 keys give batches of 100,
        // 100 and 50. A list of 100 or fewer goes through a single query.
        if (keys.size() > 100) {
            // multiple queries
            res = new Vector(keys.size());
            Vector subkeys = new Vector(100);
            Enumeration keysEn = keys.elements();
            while (keysEn.hasMoreElements()) {
                Object key = keysEn.nextElement();
                subkeys.add(key);
                if (subkeys.size() >= 100) {
                    res.addAll(retrieveItemsTuplesInternal(subkeys, table));
                    // A fresh Vector is created instead of clearing the old one, so the batch just
                    // passed to the query is never changed afterwards.
                    subkeys = new Vector(100);
                }
            }
            // This flushes the last partial batch. When the key count is an exact multiple of 100,
            // this query runs with an empty key list.
            res.addAll(retrieveItemsTuplesInternal(subkeys, table));
        } else {
            res = retrieveItemsTuplesInternal(keys, table);
        }
        return res;
    }

    /**
     * All tuples matching the given keys are collected in one open/query/close cycle. On an
     * IOException the tuples gathered so far are returned, and the error is logged rather than
     * thrown.
     */
    private static Vector retrieveItemsTuplesInternal(Vector keys, Table table) {
        Vector res = new Vector();
        QueryResult qr = null;
        try {
            table.open();
            qr = table.query(new QueryFilter(keys));
            while (qr.hasMoreElements()) {
                res.add(qr.nextElement());
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", ex);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                }
            }
            try { table.close(); } catch (IOException ex) {}
        }
        return res;
    }

    /**
     * Returns the item path without the file protocol.
     *
     * @param item the item tuple
     *
     * @return the item path
     */
    public static String getItemPath(Tuple item) {
        String itemPath = getItemStringValue("item_path", item);
        // getItemStringValue returns null for an undefined item_path, so the caller must be sure
        // that item_path is set.
        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        return itemPath;
    }

    /**
     * Retrieves the String value of the item specified by the given column name.
     * It checks if the item's value is undefined in the tuple to prevent a NPE.
     *
     * @param column the column name
     * @param item the item tuple
     *
     * @return the String value of the specified column (null if undefined or not defined)
     */
    public static String getItemStringValue(String column, Tuple item) {
        // An unknown column name throws from getColIndexOrThrow. Only an undefined value gives
        // null.
        return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
    }

    /**
     * Retrieves the Long value of the item specified by the given column name.
     * It checks if the item's value is undefined in the tuple to prevent a NPE.
     * @param column the column name
     * @param item the item tuple
     *
     * @return the Long value of the specified column (null if undefined or not defined)
     */
    public static Long getItemLongValue(String column, Tuple item) {
        return item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
    }

    /**
     * Retrieves the first item tuple with the specified value to the specified column
     *
     * @param column the column name
     * @param value the column value
     *
     * @return the retrieved tuple
     */
    public static Tuple findItemWithValue(String column, Object value, Table table) {
        Tuple item = null;
        QueryResult res = null;
        try {
            // perform the query
            table.open();
            // Only the first matching row is taken. Which row comes first depends on the table's
            // query order.
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow(column), true, 0, value);
            res = table.query(filter);

            // retrieve the item
            item = res.nextElement();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (Exception ex) { }
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) { }
        }

        return item;
    }

    /**
     * Retrieves the first item tuple with the specified local file as the mapped local file
     *
     * @param localFile
     *
     * @return the retrieved tuple
     */
    public static Tuple findItemForLocalFile(File localFile, Table table) {
        Tuple item = null;
        QueryResult res = null;
        try {
            // perform the query
            table.open();
            QueryFilter filter = table.createQueryFilter();

            // set filter on item_path to get records with 'file://%[file name]'. That is, only
            // records that start with 'file://' and then end with the given file name (any directory)
            int itemPathIdx = table.getColIndexOrThrow("item_path");
            // Both sides of the comparison below go through the same canonicalization and
            // emulated-path normalization. Otherwise the same file, reached as /emulated/0/ and as
            // /emulated/legacy/, would not match.
            String localFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(localFile.getCanonicalPath());

            StringBuffer expectedPathPattern = new StringBuffer();
            expectedPathPattern.append("file://").append("%").append(localFile.getName());
            // The operator code 6 is passed straight to QueryFilter with the LIKE-style pattern
            // built above. The other lookups in this class use 0 for exact value matches.
            filter.setValueFilter(itemPathIdx,
                                  true,
                                  6,
                                  expectedPathPattern.toString());
            res = table.query(filter);

            // loop over the records found to find the proper one (use canonical path as the file name could not be unique)
            boolean found = false;
            // The first record whose canonical path matches ends the loop. Records with the same
            // name in other directories are skipped, and null is returned when none match.
            while (!found && res.hasMoreElements()) {
                Tuple recordTuple = res.nextElement();
                String metadataItemPath = recordTuple.getStringField(itemPathIdx);
                metadataItemPath = removeFileProtocolFromPath(metadataItemPath);
                File metadataFile = new File(metadataItemPath);
                String metadataFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());

                // The match ignores case, so paths that differ only in letter case count as the
                // same file.
                if (metadataFileCanonicalPath.equalsIgnoreCase(localFileCanonicalPath)) {
                    found = true;
                    item = recordTuple;
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item for local file: " + localFile.getPath(), ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (Exception ex) { }
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) { }
        }

        return item;
    }

    /**
     * Replaces the numbered emulated storage directory in the given path
     * with the legacy emulated directory
     * 
     * @param path the original path
     * @return Corrected path
     */
    public static String convertToLegacyEmulatedPath(String path) {
        // Any numbered user directory is mapped to the legacy one. For example,
        // "/storage/emulated/0/DCIM/a.jpg" becomes "/storage/emulated/legacy/DCIM/a.jpg". Only
        // digits between the slashes are replaced.
        return path.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    /**
     * Internal method used to convert the given path in a path without the default leading file protocol
     * 
     * @param path the full file path
     * @return The path that can be passed to the File constructor
     */
    public static String removeFileProtocolFromPath(String path) {
        return path.replace("file://", "");
    }

    /**
     * Retrieves the first item tuple with the specified value to the specified column
     *
     * @param columns the column names
     * @param values the column values
     *
     * @return the retrieved tuple
     */
    public static Tuple findItemWithValues(String[] columns, Object[] values, Table table) {
        Tuple item = null;
        QueryResult res = null;
        try {
            // perform the query
            table.open();
            QueryFilter filter = table.createQueryFilter();
            // All column/value pairs are applied to the same filter as exact-match conditions. The
            // columns and values arrays are read by the same index, so values must be at least as
            // long as columns.
            for (int i = 0; i < columns.length; i++) {
                filter.setValueFilter(table.getColIndexOrThrow(columns[i]), true, 0, values[i]);
            }
            res = table.query(filter);

            // retrieve the item
            item = res.nextElement();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (Exception ex) { }
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) { }
        }
        return item;
    }


    /**
     * Retrieves the number of items in the table
     * 
     * @return the number of items stored (0 if no items)
     */
    public static int getTotalItemsCount(Table table) {
        int count = 0;
        QueryResult res = null;
        try {
            // perform the query
            table.open();
            res = table.query();
            // The count comes from a query with no filter, so it covers every row. It stays 0 if
            // the query fails.
            count = res.getCount();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (Exception ex) { }
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) { }
        }
        return count;
    }

    /**
     * Retrieves the number of items in the table with the specified value in the specified column
     *
     * @param column the column name
     * @param value the column value
     * 
     * @return the number of items with the specified key/value pair stored (0 if no items)
     */
    public static int getItemsCountWithValue(String column, Object value, Table table) {
        int count = 0;
        QueryResult res = null;
        try {
            // perform the query
            table.open();
            QueryFilter filter = table.createQueryFilter();
            // The count is taken over exact matches on the column, using the same operator code 0
            // as findItemWithValue.
            filter.setValueFilter(table.getColIndexOrThrow(column), true, 0, value);
            res = table.query(filter);

            // retrieve the count
            count = res.getCount();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", ex);
        } finally {
            try {
                if (table != null) {
                    table.close();
                }
            } catch (Exception ex) { }
            try {
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) { }
        }

        return count;
    }

    /**
     * Returns the corresponding upload status for a given SAPI error code of an upload
     *
     * @param errorCode
     *
     * @return null if this is an unknown SAPI error code
     */
    public static Long getUploadStatusFromSapiErrorCode(String errorCode) {
        // Only the three codes registered in the static block map to a status: 5 illicit, 4 not
        // yet validated, 7 infected. Any other code gives null.
        return sapiErrorCodeToUploadStatus.get(errorCode);
    }

    /**
     * Returns true if the file path of the item points to a local URI (file,
     * provider or absolute path) or false otherwise.
     *
     * @param uri The file path of the item
     *
     * @return true if the file point to a local URI, false otherwise
     */
    public static boolean isLocalURI(String uri) {
        // A bare leading "/" is treated as a local absolute path. Null or empty input is never
        // local.
        return StringUtil.isNotNullNorEmpty(uri) && (uri.startsWith("file://")
                                                     || uri.startsWith("provider://")
                                                     || uri.startsWith("/"));
    }

    /**
     * Returns true if the file path of the item points to a remote URI (either http or
     * https URI) or false if it points to local URI.
     *
     * @param uri The file path of the item
     *
     * @return true if the file point to a remote URI, false otherwise
     */
    public static boolean isRemoteURI(String uri) {
        // The prefix test "http" also covers "https". Null or empty input is never remote.
        return StringUtil.isNotNullNorEmpty(uri) && uri.startsWith("http");
    }

    /**
     * Checks if the item is on the cloud.
     * The methods uses the item upload status
     * and return true for status:
     * MATCHED_UPLOADED_FILE = 2, MATCHED_DOWNLOADED_FILE = 6
     *
     * @param item the item
     *
     * @return true if the item is on the cloud, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isOnCloud(Tuple item) {
        Long uploadStatus = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
        // The undefined state is checked first, so a missing status counts as not on the cloud
        // instead of failing on unboxing.
        return uploadStatus != null && (uploadStatus == 2L
                                        || uploadStatus == 6L);
    }

    /**
     * Checks if the item is a remote item.
     * This methods checks if the item guid is defined and the item is on the cloud.
     *
     * @param item the item
     *
     * @return true if the item is remote, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isRemoteItem(Tuple item) {
        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
        // Both a non-empty guid and a cloud upload status are needed. A guid alone does not make
        // an item remote.
        return StringUtil.isNotNullNorEmpty(guid) && isOnCloud(item);
    }

    /**
     * Checks if the item is only a remote item.
     * This methods checks if the item is remote and not local.
     *
     * @param item the item
     *
     * @return true if the item is only on the cloud, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isRemoteOnlyItem(Tuple item) {
        // An item can be both remote and local at once, which is why the "only" variants negate
        // the other check.
        return isRemoteItem(item) && !isLocalItem(item);
    }

    /**
     * Checks if the item is a local item.
     * This methods checks if the item's path is pointed to a local file.
     *
     * @param item the item
     *
     * @return true if the item is local, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isLocalItem(Tuple item) {
        String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        return isLocalURI(itemPath);
    }

    /**
     * Checks if the item is only a local item.
     *
     * @param item the item
     *
     * @return true if the item is only local, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isLocalOnlyItem(Tuple item) {
        return isLocalItem(item) && !isRemoteItem(item);
    }

    /**
     * Checks if the item has been identified as copyrighted content.
     * The methods uses the item upload status:
     * file needs user to validate copyright = 6
     *
     * @param item the item
     *
     * @return true if the item is copyrighted, false otherwise
     */
    public static boolean isCopyrighted(Tuple item) {
        return hasUploadStatus(item, 6L);
    }

    /**
     * Checks if the item has a partial upload status.
     *
     * @param item the item
     *
     * @return true if the item has a partial upload status, false otherwise
     */
    public static boolean isPartiallyUploaded(Tuple item) {
        return hasUploadStatus(item, 1L);
    }

    /**
     * Checks if the item has been considered illicit by the server.
     *
     * @param item the item
     *
     * @return true if the item is illicit, false otherwise
     */
    public static boolean isIllicit(Tuple item) {
        return hasUploadStatus(item, 5L);
    }

    /**
     * Checks if the item has been considered infected by the server.
     *
     * @param item the item
     *
     * @return true if the item is infected, false otherwise
     */
    public static boolean isInfected(Tuple item) {
        return hasUploadStatus(item, 7L);
    }

    /**
     * Checks if the item has been considered to be not yet validated by the server.
     *
     * @param item the item
     *
     * @return true if the item has status not yet validated, false otherwise
     */
    public static boolean isNotYetValidated(Tuple item) {
        return hasUploadStatus(item, 4L);
    }

    /**
     * A null item or an undefined status always gives false, so these checks are safe to call on a
     * missing tuple.
     */
    private static boolean hasUploadStatus(Tuple item, long status) {
        if (item != null) {
            long uploadStatus = 0;
            int uploadStatusIdx = item.getColIndexOrThrow("upload_content_status");
            if (!item.isUndefined(uploadStatusIdx)) {
                uploadStatus = item.getLongField(uploadStatusIdx);
                if (uploadStatus == status) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the item is synched
     *
     * @param item the item
     *
     * @return true if the item is synched, false otherwise
     *
     * NOTE: this method assumes the item tuple is not null
     */
    public static boolean isSynchronized(Tuple item) {
        Long syncItem = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("synchronized"));
        // Only the exact value 1 counts as synchronized. Undefined or any other value gives false.
        return syncItem != null && syncItem == 1L;
    }

    /**
     * Update the item with the specified value in the specified column
     *
     * @param item   the item to be updated
     * @param column the column name
     * @param value  the new column value
     * 
     * @return true iff the tuple has been updated properly
     */
    public static boolean updateItemValue(Tuple item, String column, Object value, Table table) {
        boolean updated = false;
        // A new row holding only the key and the one changed column is written, so the other
        // columns of the stored row are not carried by this tuple.
        Tuple updatedItem = table.createNewRow(item.getKey());
        updatedItem.setField(table.getColIndexOrThrow(column), value);

        try {
            table.open();
            table.update(updatedItem);
            updated = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item tuple", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
        return updated;
    }

    /**
     * Restore the item file local path to point to the associated remote URL.
     * This implies setting the item_path property to point to the remote URL
     * stored in the property item_remote_url. If the property item_remote_url is not set
     * or not present, the item_path property is not modified.
     *
     * @param item the item to restore
     * @param table the table to update
     * @return true if the item has been restored, false if no change is needed
     */
    public static boolean restoreItemToRemote(Tuple item, Table table) {
        boolean updated = false;
        int remoteUrlIdx = table.getColIndexOrThrow("item_remote_url");
        // When item_remote_url is undefined nothing is written and false is returned.
        if (!item.isUndefined(remoteUrlIdx)) {
            String itemRemoteUrl = item.getStringField(remoteUrlIdx);
            updated = updateItemValue(item, "item_path", itemRemoteUrl, table);
        }
        return updated;
    }

    /**
     * Restore the item file path to the local path.
     * This implies setting the item_path to the local file path.
     * The method will also prefix the file URI.
     *
     * @param item the item to restore
     * @param localFile the local file to which the file path must be restored
     * @param table the table to update
     * @return true if the item has been restored, false if no change is needed
     */
    public static boolean restoreItemToLocal(Tuple item, File localFile, Table table) {
        return updateItemValue(item, "item_path", "file://" + localFile.getPath(), table);
    }

    /**
     * Remove the specified items from Digital Life. Depending on the
     * item type, it will be actually deleted from Digital Life or
     * it will be moved to the excluded items.
     *
     * @param id of the item to be removed
     */
    public static void removeFromDigitalLife(Long id, Table metadata, Table excludedMetadata) {
        QueryResult qr = null;
        try {
            metadata.open();
            // The lookup is by key, and only the first result is forwarded to the tuple overload.
            // That overload opens the same table again while this query is still open.
            QueryFilter qf = metadata.createQueryFilter(id);
            qr = metadata.query(qf);
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                // Find the tuple of the item
                if (item != null) {
                    removeFromDigitalLife(item, metadata, excludedMetadata);
                } else {
                    Log.error(TAG_LOG, "Cannot find an item with id " + id);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error in finding item with id " + id, e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Remove the specified items from Digital Life. Depending on the
     * item type, it will be actually deleted from Digital Life or
     * it will be moved to the excluded items.
     *
     * @param item to be removed
     */
    public static void removeFromDigitalLife(final Tuple item, Table metadata, Table excludedMetadata) {

        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + name);
        }
        try {
            metadata.open();
            excludedMetadata.open();
            // The row is deleted from the metadata table before anything else. A local item is
            // then re-inserted into the excluded table with its sync flags cleared, and a
            // remote-only item is simply dropped. Both tables are opened first so one try block
            // covers both writes.
            metadata.delete(item.getKey());
            if (isLocalItem(item)) {
                // This is a local item, keep track of it but reset all
                // properties that control synchronization
                item.setField(item.getColIndexOrThrow("synchronized"), (long) 0);
                item.setField(item.getColIndexOrThrow("deleted"), (long) 0);
                item.setField(item.getColIndexOrThrow("dirty"), (long) 0);
                item.setField(item.getColIndexOrThrow("dirty_content"), (long) 0);
                item.setField(item.getColIndexOrThrow("upload_permanent_errors"), (long) 0);
                int uploadStatusIdx = item.getColIndexOrThrow("upload_content_status");
                // The status is read here so that a server verdict survives the exclusion. Only
                // the illicit (5) and infected (7) values are kept; any other value is reset to 0
                // below.
                Long uploadStatus = item.getLongFieldOrNullIfUndefined(uploadStatusIdx);
                // illicit (5) and infected (7) statuses are kept
                if (uploadStatus == null || (uploadStatus != 5L &&
                        uploadStatus != 7L)) {
                    // The upload error must be removed
                    item.setField(uploadStatusIdx, (long) 0);
                }
                // The tuple keeps its original key, so the excluded row can be matched to the
                // removed metadata row.
                excludedMetadata.insert(item);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " 
                    + item.getKey(), ex);
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {
            }
            try {
                excludedMetadata.close();
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Moves the given item from one table to another
     *
     * @param item the item to be moved
     * @param from the source table
     * @param to the destination table
     */
    public static void moveItem(Tuple item, Table from, Table to) {
        try {
            // remove from source table
            from.open();
            // The delete runs before the insert. If the insert fails, the item is left in neither
            // table.
            from.delete(item.getKey());
            // insert into destination table
            to.open();
            to.insert(item);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to move item: " + item.getKey(), ex);
        } finally {
            try {
                from.close();
            } catch (Exception ex) {
            }
            try {
                to.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Updates the parent id of the given item
     * 
     * @param table
     * @param item
     * @param parentId
     */
    public static void updateItemParent(Table table, Tuple item, long parentId) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemParent");
        }
        
        try {
            table.open();
            // A key-only row is used so that the update changes just parent_folder_id.
            Tuple updatedItem = table.createNewRow(item.getKey());
            updatedItem.setField(updatedItem.getColIndexOrThrow("parent_folder_id"), parentId);
            table.update(updatedItem);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update item parent", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Checks if the given tuples are the same.
     * 
     * @param aTuple a source tuple
     * @param anotherTuple a destination tuple
     * 
     * @return true iff the given tuples are the same
     */
    public static boolean areTheSameTuple(Tuple aTuple, Tuple anotherTuple) {
        boolean same = true;
        // Two null tuples are equal, and one null with one non-null is different.
        if (aTuple != null || anotherTuple != null) {
            if (aTuple != null && anotherTuple != null) {
                int thumbPathIdx = aTuple.getColIndexOrThrow("thumbnail_path");
                int previewPathIdx = aTuple.getColIndexOrThrow("preview_path");
                int itemPathIdx = aTuple.getColIndexOrThrow("item_path");
                int nameIdx = aTuple.getColIndexOrThrow("name");
                int sizeIdx = aTuple.getColIndexOrThrow("size");
                int mimeIdx = aTuple.getColIndexOrThrow("mime");
                int remoteUriIdx = aTuple.getColIndexOrThrow("item_remote_url");
                int exportedIdx = aTuple.getColIndexOrThrow("exported");

                // Only these eight columns are compared. Other columns, such as the status and
                // sync flags, do not affect the result.
                if (isDifferent(aTuple.getStringField(thumbPathIdx), anotherTuple.getStringField(thumbPathIdx))
                        || isDifferent(aTuple.getStringField(previewPathIdx), anotherTuple.getStringField(previewPathIdx))
                        || isDifferent(aTuple.getStringField(itemPathIdx), anotherTuple.getStringField(itemPathIdx))
                        || isDifferent(aTuple.getStringField(nameIdx), anotherTuple.getStringField(nameIdx))
                        || isDifferent(aTuple.getLongField(sizeIdx), anotherTuple.getLongField(sizeIdx))
                        || isDifferent(aTuple.getStringFieldOrNullIfUndefined(mimeIdx), anotherTuple.getStringFieldOrNullIfUndefined(mimeIdx))
                        || isDifferent(aTuple.getStringFieldOrNullIfUndefined(remoteUriIdx), anotherTuple.getStringFieldOrNullIfUndefined(remoteUriIdx))
                        || isDifferent(aTuple.getStringFieldOrNullIfUndefined(exportedIdx), anotherTuple.getStringFieldOrNullIfUndefined(exportedIdx))) {
                    same = false;
                }
            } else {
                same = false;
            }
        }
       return same;
    }
    
    private static boolean isDifferent(String aValue, String anotherValue) {
        boolean different = true;
        // Two nulls are equal. A null on the left with a value on the right is different.
        if (aValue == null && anotherValue == null) {
            different = false;
            
        } else if (aValue != null && aValue.equals(anotherValue)) {
            different = false;
        }
        return different;
    }
    
    private static boolean isDifferent(Long aValue, Long anotherValue) {
        boolean different = true;
        if (aValue == null && anotherValue == null) {
            different = false;
            
        } else if (aValue != null && aValue.longValue() == anotherValue.longValue()) {
            different = false;
        }
        return different;
    }
}
