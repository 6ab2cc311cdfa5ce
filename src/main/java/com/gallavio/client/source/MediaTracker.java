package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks the changes of a media source from the state columns of its metadata table: an item
 * never sent to the server (synchronized 0) is new, a sent item whose metadata or content changed
 * (dirty or dirty_content 1) is updated, an item marked deleted is deleted. The items of the
 * excluded metadata table are outside the digital life and are never reported. Each thread's begin
 * keeps its own lists until its end, so a count taken by another thread while a sync runs
 * (ConnectivityChangedReceiver) neither sees nor changes the lists of that sync.
 */
public class MediaTracker implements ChangesTracker {

    private static final String TAG_LOG = MediaTracker.class.getSimpleName();

    private final Table metadata;

    private final ThreadLocal<Vector<String>> allItems = new ThreadLocal<Vector<String>>();
    private final ThreadLocal<Vector<String>> newItems = new ThreadLocal<Vector<String>>();
    private final ThreadLocal<Vector<String>> updatedItems = new ThreadLocal<Vector<String>>();
    private final ThreadLocal<Vector<String>> deletedItems = new ThreadLocal<Vector<String>>();

    public MediaTracker(Table metadata, Table excludedMetadata) {
        this.metadata = metadata;
    }

    public void begin(int syncMode, boolean resume) {
        // The four lists are snapshots taken now; rows changed during the sync are not seen until
        // the next begin on this thread.
        allItems.set(queryKeys(createAllFilter()));
        newItems.set(queryKeys(createNewFilter()));
        updatedItems.set(queryKeys(createUpdatedFilter()));
        deletedItems.set(queryKeys(createDeletedFilter()));
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Changes of " + metadata.getName() + ": new=" + newItems.get().size()
                    + " updated=" + updatedItems.get().size() + " deleted=" + deletedItems.get().size());
        }
    }

    /**
     * The getters read this thread's lists, so they must run between begin and end on the same
     * thread; elsewhere get() returns null.
     */
    public Enumeration getAllItemsKeys() {
        return allItems.get().elements();
    }

    public Enumeration getNewItems() {
        return newItems.get().elements();
    }

    public int getNewItemsCount() {
        return newItems.get().size();
    }

    public Enumeration getUpdatedItems() {
        return updatedItems.get().elements();
    }

    public Enumeration getDeletedItems() {
        return deletedItems.get().elements();
    }

    /**
     * An item the server took is clean and synchronized from now on; a deleted one is removed.
     */
    public void setItemsStatus(Vector<ItemStatus> itemsStatus) {
        try {
            metadata.open();
            for (ItemStatus status : itemsStatus) {
                // Only keys with status 200 are recorded; any other item keeps its state and
                // matches the same filters on the next begin.
                if (status.getStatus() != 200) {
                    continue;
                }
                String key = status.getKey();
                // Keys come from queryKeys as decimal strings of the row key. An exception here,
                // or from the table, ends the loop and leaves the remaining statuses unrecorded.
                Long id = Long.valueOf(key);
                // Deletion is decided from this thread's list taken at begin; without one every
                // accepted key is marked synchronized and clean.
                if (deletedItems.get() != null && deletedItems.get().contains(key)) {
                    metadata.delete(id);
                } else {
                    Tuple row = metadata.createNewRow(id);
                    row.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
                    row.setField(metadata.getColIndexOrThrow("dirty"), 0L);
                    metadata.update(row);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot record the items status", e);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {}
        }
    }

    public boolean hasChanges() {
        // Queries the table afresh instead of the thread lists, so it works on any thread and
        // without begin.
        return !queryKeys(createNewFilter()).isEmpty()
                || !queryKeys(createUpdatedFilter()).isEmpty()
                || !queryKeys(createDeletedFilter()).isEmpty();
    }

    public void end() {
        // remove() drops the lists so a thread that is reused does not carry them into its next
        // begin.
        allItems.remove();
        newItems.remove();
        updatedItems.remove();
        deletedItems.remove();
    }

    private QueryFilter createAllFilter() {
        QueryFilter qf = metadata.createQueryFilter();
        qf.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, QueryFilter.EQUAL, 0L);
        return qf;
    }

    private QueryFilter createNewFilter() {
        QueryFilter qf = metadata.createQueryFilter();
        qf.setValueFilter(metadata.getColIndexOrThrow("synchronized"), true, QueryFilter.EQUAL, 0L);
        qf.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, QueryFilter.EQUAL, 0L);
        return qf;
    }

    private QueryFilter createUpdatedFilter() {
        QueryFilter qf = metadata.createQueryFilter();
        qf.setValueFilter(metadata.getColIndexOrThrow("dirty"), true, QueryFilter.EQUAL, 1L);
        qf.setValueFilter(metadata.getColIndexOrThrow("dirty_content"), false, QueryFilter.EQUAL, 1L);
        qf.setValueFilter(metadata.getColIndexOrThrow("synchronized"), true, QueryFilter.EQUAL, 1L);
        qf.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, QueryFilter.EQUAL, 0L);
        return qf;
    }

    private QueryFilter createDeletedFilter() {
        QueryFilter qf = metadata.createQueryFilter();
        qf.setValueFilter(metadata.getColIndexOrThrow("deleted"), true, QueryFilter.EQUAL, 1L);
        return qf;
    }

    /**
     * @return the keys of the rows matching the filter, as strings; empty if the table cannot be
     * read
     */
    private Vector<String> queryKeys(QueryFilter qf) {
        Vector<String> keys = new Vector<String>();
        QueryResult qr = null;
        try {
            metadata.open();
            // Only the key is needed, so the projection is limited to the id column.
            qf.setProjection(new String[] {"id"});
            qr = metadata.query(qf);
            while (qr.hasMoreElements()) {
                keys.addElement(String.valueOf(qr.nextElement().getKey()));
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the changes of " + metadata.getName(), e);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {}
        }
        return keys;
    }
}
