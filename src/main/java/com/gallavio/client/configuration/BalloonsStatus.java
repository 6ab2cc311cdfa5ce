/*
 * Keeps a per-id "displayed" flag for balloons in a platform storage table that belongs to one
 * class, with one row per id keyed by the id's decimal string. Each public method opens the table,
 * does its work and closes it again in a finally block, so no open handle is kept between calls.
 * setDisplayed writes the flag, getDisplayed reads it back, and resetBallonStatus deletes the row
 * so that later reads report false again. Storage failures are logged and rethrown as
 * BalloonStatusException.
 */
package com.gallavio.client.configuration;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

public class BalloonsStatus {

    private static final int VALUE_IDX = 1;
    private static final String TAG_LOG = BalloonsStatus.class.getSimpleName();

    /**
     * The class whose name both names the table and appears in error logs.
     */
    private Class klass;

    // Column types of the key column and of the value column
    private final static int[] COLS_TYPE = {
            0, 1
    };

    private Table store;

    public BalloonsStatus(Class klass) {
        this.klass = klass;

        // The store will contain the status for the given class.
        String tableName = StringUtil.replaceAll(klass.getName(), '.', '_');
        // Dots in the class name become underscores and a fixed prefix is added, so a class named
        // a.b.C gets the table balloons_status_a_b_C.
        tableName = "balloons_status_" + tableName;

        // Create the table handle
        store = PlatformFactory.createTable(tableName, COLS_TYPE, 0);
    }

    public void setDisplayed(int id, boolean value) throws BalloonStatusException {
        try {
            // Because this is a long, the conditional below is long-typed, so the field is set to
            // 1L or 0L.
            long l = 1;
            store.open();
            if (store.contains(String.valueOf(id))) {
                // An existing row is fetched and updated in place; only the first match of the
                // query is changed.
                QueryFilter qf = store.createQueryFilter(String.valueOf(id));
                QueryResult qr = store.query(qf);

                Tuple valueRow = null;
                if (qr.hasMoreElements()) {
                    valueRow = qr.nextElement();
                    valueRow.setField(VALUE_IDX, value ? l : 0);
                }
                if(valueRow != null){
                    store.update(valueRow);
                }
            }
            else {
                // There is no row yet for this id, so a new one keyed by the id string is
                // inserted.
                Tuple newRow = store.createNewRow(String.valueOf(id));
                newRow.setField(VALUE_IDX, value ? l : 0);
                store.insert(newRow);
            }
        }
        catch (Exception e) {
            Log.error(TAG_LOG, "Cannot set balloons displayed status for " + klass.getName(), e);
            throw new BalloonStatusException("Cannot load balloons status");
        }
        finally {
            try {
                // Close failures are ignored so they cannot replace the result or the exception
                // from the try block.
                store.close();
            }
            catch (IOException ioe) {
            }
        }
    }

    public void resetBallonStatus(int id) throws BalloonStatusException {
        try {
            store.open();
            if (store.contains(String.valueOf(id))) {
                store.delete(String.valueOf(id));
            }
        }
        catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete the balloons status for " + klass.getName(), e);
            throw new BalloonStatusException("Cannot delete balloons status");
        }
        finally {
            try {
                store.close();
            }
            catch (IOException ioe) {
            }
        }
    }

    public boolean getDisplayed(int id) throws BalloonStatusException {
        QueryResult qr = null;
        try {
            store.open();
            
            QueryFilter qf = store.createQueryFilter(String.valueOf(id));
            qr = store.query(qf);

            // An id that was never set, or that was reset, has no row and reads as not displayed.
            if (!qr.hasMoreElements()) {
                return false;
            }

            Tuple tuple = qr.nextElement();
            Long value = tuple.getLongFieldOrNullIfUndefined(VALUE_IDX);
            if (value == null) {
                return false;
            } else {
                // Only a stored 1 counts as displayed; 0 or any other number gives false.
                return (value.longValue() == 1);
            }
        }
        catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get balloons displayed status for " + klass.getName(), e);
            throw new BalloonStatusException("Cannot load balloons status");
        }
        finally {
            // The query result is released before the table is closed.
            if(qr != null){
                qr.close();
            }
            try {
                store.close();
            } catch (IOException ioe) {

            }
        }
    }

    /**
     * This is an inner (non-static) exception class, so it is created from within instance methods
     * of the enclosing object.
     */
    public class BalloonStatusException extends Exception {

        public BalloonStatusException(String msg) {
            super(msg);
        }
    }
}
