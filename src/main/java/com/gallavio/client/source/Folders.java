/*
 * Stores folder records in one platform table named "folders" and turns its rows into Folder
 * objects. Every lookup follows the same cycle: open the table, build a query filter on one column
 * (row key, type, parent id, device name or guid), read the first or all matching tuples through
 * createFolderFromTuple, then close the result and the table in a finally block. The ids
 * FOLDER_ID_NONE and FOLDER_ID_UNKNOWN act as sentinels: a guid lookup returns UNKNOWN on a miss,
 * and an id lookup returns null for either. Multi-valued media types are packed into one string
 * column by joinValues and unpacked by splitValues. A single root Folder that is never read from
 * the table is cached in a static field.
 */
package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * A structured storage used for keeping folders.
 */
public class Folders implements FolderChildren {
    private static final String TAG_LOG = Folders.class.getSimpleName();

    /**
     * Column names; createFolderFromTuple looks fields up by these names, so changing a value
     * changes which stored column is read.
     */
    public static final String FOLDER_NAME = "name";
    public static final String FOLDER_DEVICE_NAME = "device_name";
    public static final String FOLDER_MEDIA_TYPES = "media_types";
    public static final String FOLDER_STATUS = "status";
    public static final String FOLDER_GUID = "guid";
    public static final String FOLDER_LAST_UPDATE = "last_update";
    public static final String FOLDER_TYPE = "type";
    public static final String FOLDER_SYNCHRONIZED = "synchronized";
    public static final String FOLDER_DIRTY = "dirty";
    public static final String FOLDER_DELETED = "deleted";
    public static final String FOLDER_ID = "_id";
    public static final String FOLDER_PARENT_ID = "parent_id";
    
    /**
     * Values stored in the FOLDER_TYPE column; retrieveMagicFolder and retrieveOfflineFolder query
     * for the last two.
     */
    public static final long FOLDER_TYPE_NORMAL = 0;
    public static final long FOLDER_TYPE_MAGIC = 1;
	public static final long FOLDER_TYPE_OFFLINE = 2;
	
	/**
	 * Sentinel ids. NONE is the id of the in-memory root and the parent id that
	 * retrieveNoParentFolder searches for. UNKNOWN is what retrieveFolderIdFromGuid returns on a
	 * miss. retrieveFolderWithId returns null for both without querying.
	 */
	public static final long FOLDER_ID_NONE = -1;
	public static final long FOLDER_ID_UNKNOWN = -2;

    /**
     * Index-aligned with COL_TYPES: entry i of each array describes the same column, so both must
     * be reordered or extended together.
     */
    protected static final String[] COL_NAMES = {FOLDER_ID,
												 FOLDER_NAME,
                                                 FOLDER_DEVICE_NAME,
                                                 FOLDER_MEDIA_TYPES,
                                                 FOLDER_STATUS,
                                                 FOLDER_GUID,
                                                 FOLDER_LAST_UPDATE,
												 FOLDER_TYPE,
                                                 FOLDER_PARENT_ID,
                                                 FOLDER_SYNCHRONIZED,
                                                 FOLDER_DIRTY,
                                                 FOLDER_DELETED};

    protected static final int[] COL_TYPES = {1,
                                              2,
                                              0,
                                              0,
                                              0,
                                              0,
                                              1,
                                              1,
                                              1,
                                              1,
                                              1,
                                              1};

    /**
     * Shared by every query method; each one opens it before use and closes it in a finally block.
     */
    private Table table;

    /**
     * Static, so one root Folder is shared by all Folders instances; createOrRetrieveFolderRoot
     * builds it lazily and never writes it to the table.
     */
    private static Folder rootFolder = null;

    // SEP is the character used to join
    // and split folders arrays
    private static final char SEP = 31;

    /**
     * Only builds the table object; the query methods below open and close it around each use.
     */
    public Folders() {
        // Create the table object
        table = PlatformFactory.createTable("folders",
                                            COL_NAMES,
                                            COL_TYPES,
                                            0,
                                            true);
    }

    public Table getTable() {
        return table;
    }

    /**
     * Folders nest inside the same table, so the children table is this one, and parent and child
     * ids are both columns of it.
     */
    public Table getChildrenTable() {
        return getTable();
    }

    public String getParentFolderIdColumn() {
        return FOLDER_PARENT_ID;
    }

    public String getChildIdColumn() {
        return FOLDER_ID;
    }

    public String getGuidColumn() {
        return FOLDER_GUID;
    }

    /**
     * Retrieve a folder with the given id
     * 
     * @param folderId the folder id
     */
    public Folder retrieveFolder(long folderId) {
        // Sentinel ids and other negative ids yield null with no query; see retrieveFolderWithId.
        return retrieveFolderWithId(folderId);
    }

    /**
     * Retrieves the folder having the FOLDER_TYPE_MAGIC type
     */
    public Folder retrieveMagicFolder() {
        return retrieveFolderWithType(Folders.FOLDER_TYPE_MAGIC);
    }

    /**
     * Retrieves the folder having FOLDER_ID_NONE as parent id
     */
    public Folder retrieveNoParentFolder() {
        // Only the first matching row is returned, even if several folders have no parent.
        return retrieveFolderWithParentId(Folders.FOLDER_ID_NONE);
    }

    /**
     * Retrieves the folder having the FOLDER_TYPE_OFFLINE type
     */
    public Folder retrieveOfflineFolder() {
    	return retrieveFolderWithType(Folders.FOLDER_TYPE_OFFLINE);
    }

    /**
     * Retrieve a folder with the given id
     * 
     * @param folderId the folder id
     */
    private Folder retrieveFolderWithId(long folderId) {
        Folder f = null;

        // Both sentinels skip the query silently; any other negative id, say -5, is logged below
        // and also returns null.
        if((folderId != FOLDER_ID_NONE) && (folderId != FOLDER_ID_UNKNOWN)) {
            // If the folderId is negative means that is not
            // a valid folder id so we return null
            if(folderId < 0){
                Log.debug(TAG_LOG, "MAGICFOLEDR - folder id is < 0 and is " + folderId);
                return f;
            }

            QueryResult qr = null;
            try {
                table.open();

                // Filters on the row key rather than on a column value.
                QueryFilter qf = table.createQueryFilter(folderId);

                qr = table.query(qf);

                if (qr.hasMoreElements()) {
                    // Folder present
                    Tuple t = qr.nextElement();
                    f = createFolderFromTuple(t);
                } else {
                    Log.error(TAG_LOG, "Cannot find folder with id: " + folderId);
                }
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to retrieve folder with id: " + folderId, ex);
            } finally {
                // The result is closed before the table, and only if the query got far enough to
                // return one; errors while closing the table are ignored.
                if(qr != null) {
                    qr.close();
                }
                try {
                    table.close();
                } catch (IOException ex1) {}
            }
        }
        return f;
    }

    /**
     * Retrieves the folder with the given type
     */
    private Folder retrieveFolderWithType(long folderType) {
        // Returns the first row of the given type, or null when none exists or the query fails; a
        // missing row is logged at info level, not as an error.
        Folder f = null;
        QueryResult qr = null;
        try{
            table.open();

            // query the folders table for the folders with the given type
            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_TYPE), true,
                    0, folderType);
            qr = table.query(qf);
            
            // if there is a folder with this type then we take the first
            if (qr.hasMoreElements()) {
            	// Any further rows of the same type are ignored.
            	Tuple t = qr.nextElement();
                f = createFolderFromTuple(t);
            } else {
            	if (Log.isLoggable(Log.INFO)) {
            		Log.info(TAG_LOG, "Cannot find folder with type: " + folderType);
            	}
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to magic folder", ex);
            // Fail silently
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }
        return f;
    }

    /**
     * Retrieves the first folder whose parent folder id is set
     * at <code>folderParentId</code>
     */
    private Folder retrieveFolderWithParentId(long folderParentId) {
        // Same pattern as retrieveFolderWithType, but a miss is logged as an error.
        Folder f = null;
        QueryResult qr = null;
        try{
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_PARENT_ID), true,
                    0, folderParentId);
            qr = table.query(qf);

            if (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                f = createFolderFromTuple(t);
            } else {
                Log.error(TAG_LOG, "Cannot find folder with parent id: " + folderParentId);
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to root folder", ex);
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }
        return f;
    }

    /**
     * Retrieve a folder with the given guid
     * 
     * @param folderGuid the folder guid
     */
    public Folder retrieveFolderFromGuid(String folderGuid) {
        Folder f = null;
        // A guid that is not found yields FOLDER_ID_UNKNOWN, which retrieveFolder maps to null
        // without a second query.
        f = retrieveFolder(retrieveFolderIdFromGuid(folderGuid));
        return f;
    }

    /**
     * Retrieves all the folders that match the given deviceName
     *
     * @param deviceName the device name in which should be stored
     * @return a list of <code>Folder</code> or null in case of problems
     */
    public Vector<Folder> retrieveFoldersWithDeviceName(String deviceName) {
        // The list is empty when nothing matches and null only when the query throws.
        Vector folderList = new Vector();

        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_DEVICE_NAME), true,
                    0, deviceName);
            qr = table.query(qf);
            while (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                Folder f = createFolderFromTuple(t);
                folderList.addElement(f);
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to query for folder with given device name", ex);
            // Folders collected before the failure are dropped, so callers see null rather than a
            // partial list.
            folderList = null;
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }

        return folderList;
    }

    /**
     * Retrieve all the folders that match the given parentId.
     * @param parentId the id of the parent folder
     * @return a list of <code>Folder</code> or null in case of problems
     */
    public Vector<Folder> retrieveFoldersWithParentId(long parentId) {
        // Same contract as retrieveFoldersWithDeviceName: empty on no match, null on an I/O error.
        Vector folderList = new Vector();

        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_PARENT_ID), true,
                    0, parentId);
            qr = table.query(qf);
            while (qr.hasMoreElements()) {
                Tuple t = qr.nextElement();
                Folder f = createFolderFromTuple(t);
                folderList.addElement(f);
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to querry for folder with given parent id", ex);
            folderList = null;
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }
        
        return folderList;
    }

    public long retrieveFolderIdFromGuid(String folderGuid) {
        // Stays FOLDER_ID_UNKNOWN on no match or on an I/O error, which retrieveFolder treats as
        // no folder.
        long folderId = FOLDER_ID_UNKNOWN;

        QueryResult qr = null;
        try {
            table.open();

            QueryFilter qf = table.createQueryFilter();

            qf.setValueFilter(table.getColIndexOrThrow(FOLDER_GUID), true,
                    0, folderGuid);
            // Only the id is projected, so the result tuple holds that column at index 0.
            qf.setProjection(new String[] {FOLDER_ID});
            qr = table.query(qf);

            if (qr.hasMoreElements()) {
                // Folder present
                Tuple t = qr.nextElement();
                // When several rows share the guid, the first one's id is used.
                folderId = t.getLongField(0);
            } else {
                Log.error(TAG_LOG, "Cannot find folder with guid: " + folderGuid);
            }
        } catch(IOException ex) {
            Log.error(TAG_LOG, "Failed to retrieve folder with guid: " + folderGuid, ex);
            // Fail silently
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                table.close();
            } catch (IOException ex) {}
        }

        return folderId;
    }

    /**
     * Create a Folder object from a Tuple loaded on table.
     */
    public static Folder createFolderFromTuple(Tuple t) {
        //
        // Retrieve the fields from the tuple
        String folderName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_NAME));
        // Each field is found by column name in the tuple, and an undefined value comes back as
        // null instead of failing.
        String folderDeviceName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_DEVICE_NAME));
        String folderMediaTypes = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_MEDIA_TYPES));
        String folderStatus = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_STATUS));
        String folderGuid = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_GUID));
        Long folderLastUpdate = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_LAST_UPDATE));
        Long folderType = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_TYPE));        
        Long parentId = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow(FOLDER_PARENT_ID));
        
        // Create the folder object
        Folder f = new Folder(((Long)t.getKey()).longValue(), folderName);
        // The folder above takes its id from the tuple key cast to Long, so this only reads tuples
        // whose key is a Long.
        f.setDeviceName(folderDeviceName);
        // Media types are stored joined with SEP; see joinValues.
        f.setMediaTypes(splitValues(folderMediaTypes));
        f.setStatus(folderStatus);
        f.setGuid(folderGuid);
        // An absent numeric field skips its setter and keeps whatever value Folder starts with.
        if (folderLastUpdate != null) f.setLastUpdate(folderLastUpdate);
        if (folderType != null) f.setType(folderType);       
        if (parentId != null) f.setParentId(parentId);

        return f;
    }

    public static String joinValues(String[] values) {
        // Null or zero-length input gives null, so splitting the stored value later also gives
        // null rather than an empty array.
        if (values == null || values.length == 0) {
            return null;
        } else {
            // For example, {"image", "video"} becomes one string with SEP between the two names.
            return StringUtil.join(values, String.valueOf(SEP));
        }
    }

    public static String[] splitValues(String s) {
        // Null passes through; any other string is split on SEP.
        return s == null ? null : StringUtil.split(s, String.valueOf(SEP));
    }

    public static Folder createOrRetrieveFolderRoot() {
        // Created on the first call and then reused, so later changes to the returned object are
        // seen by every caller.
        if(rootFolder == null) {
            // Create the folder object
            rootFolder = new Folder(FOLDER_ID_NONE, "Folders");
            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(Folders.splitValues(""));
            rootFolder.setStatus("");
            rootFolder.setGuid("");
            rootFolder.setType(Folders.FOLDER_TYPE_NORMAL);
            // Rows whose parent id is FOLDER_ID_NONE point at this root's id, while the root's own
            // parent is the other sentinel.
            rootFolder.setParentId(FOLDER_ID_UNKNOWN);
        }
        return rootFolder;
    }

}
