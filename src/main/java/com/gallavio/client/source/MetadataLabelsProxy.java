/*
 * Removes label-membership rows when items in an observed table are deleted, reset or dropped. The
 * proxy registers as a TableObserver and reacts only to deletes, resets and drops; inserts and
 * updates are ignored. On a delete it queries the membership table for rows whose item_id matches
 * the deleted key and removes them in one bulk call. On a reset or drop it clears the whole
 * membership table. Each handler opens the membership table and closes it again before returning.
 */
package com.gallavio.client.source;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class MetadataLabelsProxy implements TableObserver {

    private static final String TAG_LOG = MetadataLabelsProxy.class.getSimpleName();

    /**
     * Membership table; it is opened and closed inside each handler, never held open between
     * callbacks.
     */
    private Table labelsMembership;

    public MetadataLabelsProxy(Table labelsMembership) {
        this.labelsMembership = labelsMembership;
    }

    @Override
    public void tupleInserted(Tuple tuple) {}

    @Override
    public void tupleUpdated(Tuple tuple) {}

    /**
     * Collects one delete operation per membership row matching the deleted key, then applies them
     * all in a single bulkOperations call; with no matches an empty vector is passed. Errors are
     * logged, never thrown back to the notifying table.
     */
    @Override
    public void tupleDeleted(Object key) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Metadata item deleted, removing labels membership accordingly");
        }

        QueryResult qr = null;
        try {
            labelsMembership.open();

            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();

            int itemIdIdx = labelsMembership.getColIndexOrThrow("item_id");
            QueryFilter qf = labelsMembership.createQueryFilter();
            qf.setValueFilter(itemIdIdx, false, 0, key);
            qr = labelsMembership.query(qf);
            Table.BulkOperation op;
            while (qr.hasMoreElements()) {
                // Operation code 2 deletes the membership row
                op = labelsMembership.new BulkOperation(2,
                                                        qr.nextElement().getKey());
                bulkOperations.add(op);
            }
            // Applied only after the query has been fully iterated.
            labelsMembership.bulkOperations(bulkOperations);
        } catch (Exception ex) {
           Log.error(TAG_LOG, "Failed to remove labels membership", ex);
        } finally {
            // A failure to close is swallowed so the query result below is still closed.
            try {
                labelsMembership.close();
            } catch(Exception ex) {}
            if (qr != null) {
                qr.close();
            }
        }
    }

    @Override
    public void tableReset() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table reset");
        }
        resetLabelsMemberhip();
    }

    @Override
    public void tableDropped() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Table dropped");
        }
        resetLabelsMemberhip();
    }

    /**
     * Shared by tableReset and tableDropped: the entire membership table is reset rather than
     * deleted row by row.
     */
    private void resetLabelsMemberhip() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetLabelsMemberhip");
        }
        try {
            labelsMembership.open();
            labelsMembership.reset();
        } catch (Exception ex) {
           Log.error(TAG_LOG, "Failed to reset labels membership", ex);
        } finally {
            try {
                labelsMembership.close();
            } catch(Exception ex) {}
        }
    }
}
