/*
 * Runs SQLiteTable and StringKeyValueSQLiteStore under Robolectric. Each test gets a database file
 * named from nanoTime, so no test sees another's rows. setUp builds the four-column "metadata"
 * table, registers an observer that records every callback as a string in events, and only then
 * opens the table. The helpers build rows with a name, a size and a fixed order_date; insert
 * returns the generated key; the other helpers drain a QueryResult and close it. Tests check
 * change notifications, filter logic, projections, cursors that outlive close, atomic bulk
 * operations, not-null checks, string keys with added columns, and the key-value store.
 */
package com.gallavio.platform.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTableTest {

    /**
     * Column 0 is the key. The tests read the column typed 0 as a string and the columns typed 1
     * as longs.
     */
    private static final String[] COLS = { "id", "name", "size", "order_date" };
    private static final int[] TYPES = { 1, 0, 1, 1 };

    private Context context;
    private String dbName;
    private SQLiteTable table;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // A new file per test replaces any cleanup between tests.
        dbName = "test" + System.nanoTime() + ".db";
        // The 1 at index 3 makes order_date required, as notNullColumnIsEnforced shows through
        // getFieldIdx() == 3; the 0 after the array is the key index.
        table = new SQLiteTable(context, dbName, "metadata", COLS, TYPES, new int[] { 0, 0, 0, 1 }, 0, true);
        table.registerObserver(new TableObserver() {
            public void tupleInserted(Tuple tuple) { events.add("insert " + tuple.getKey()); }
            public void tupleUpdated(Tuple tuple) { events.add("update " + tuple.getKey()); }
            public void tupleDeleted(Object key) { events.add("delete " + key); }
            public void tableReset() { events.add("reset"); }
            public void tableDropped() { events.add("drop"); }
        });
        table.open();
    }

    private Tuple row(String name, long size) {
        Tuple t = table.createNewRow();
        t.setField(1, name);
        t.setField(2, size);
        // Sets order_date on every helper row, so only tests that bypass row() can trip the
        // not-null check.
        t.setField(3, 100L);
        return t;
    }

    private Long insert(String name, long size) throws IOException {
        Tuple t = row(name, size);
        table.insert(t);
        // insert writes the generated key back into the tuple, which is why the key is read after
        // the call.
        return (Long)t.getKey();
    }

    private static Tuple first(QueryResult qr) {
        Tuple t = qr.nextElement();
        qr.close();
        return t;
    }

    private static int count(QueryResult qr) {
        int count = qr.getCount();
        qr.close();
        return count;
    }

    private List<String> names(QueryResult qr) {
        List<String> names = new ArrayList<String>();
        while (qr.hasMoreElements()) {
            names.add(qr.nextElement().getStringField(1));
        }
        qr.close();
        return names;
    }

    @Test
    public void insertUpdateDeleteAndObservers() throws IOException {
        Long a = insert("a.jpg", 10);
        Long b = insert("b.jpg", 20);
        // Generated keys grow with each insert; the descending key sort in queryFilters relies on
        // this.
        assertTrue(b > a);

        // A sparse update changes only the defined fields
        Tuple update = table.createNewRow(a);
        update.setField(2, 11L);
        table.update(update);
        Tuple stored = first(table.query(table.createQueryFilter(a)));
        assertEquals("a.jpg", stored.getStringField(1));
        assertEquals(Long.valueOf(11), stored.getLongField(2));

        table.delete(b);
        assertFalse(table.contains(b));
        assertTrue(table.contains(a));
        // Changes to missing rows are not reported
        Tuple missing = table.createNewRow(b);
        missing.setField(2, 5L);
        table.update(missing);
        table.delete(b);

        // reset empties the table and fires tableReset, the last entry expected in events.
        table.reset();
        assertEquals(0, count(table.query()));
        assertEquals("[insert " + a + ", insert " + b + ", update " + a + ", delete " + b + ", reset]",
                events.toString());
    }

    @Test
    public void queryFilters() throws IOException {
        Long a = insert("a.jpg", 10);
        Long b = insert("b.png", 20);
        Long c = insert("c.jpg", 20);

        QueryFilter f = table.createQueryFilter();
        // Filters added with true are joined by AND: size 20 matches b and c, and the LIKE on
        // ".jpg" drops b.
        f.setValueFilter(2, true, QueryFilter.EQUAL, 20L);
        f.setValueFilter(1, true, QueryFilter.LIKE, "%.jpg");
        assertEquals("[c.jpg]", names(table.query(f)).toString());

        f = new QueryFilter();
        f.setValueFilter(1, true, QueryFilter.NOT_EQUAL, "b.png");
        // An Integer value is accepted for the long column. This OR term would match b, but the
        // AND on size 10 keeps only a.
        f.setValueFilter(2, false, QueryFilter.EQUAL, Integer.valueOf(20));
        f.setValueFilter(2, true, QueryFilter.EQUAL, 10L);
        // (name <> b.png OR size = 20) AND size = 10
        assertEquals("[a.jpg]", names(table.query(f)).toString());

        Vector<Long> keys = new Vector<Long>();
        keys.add(a);
        keys.add(c);
        // Sorting on field 0 with false gives descending keys: c was inserted after a, so it comes
        // first.
        assertEquals("[c.jpg, a.jpg]", names(table.query(table.createQueryFilter(keys), 0, false)).toString());

        // A key filter combines with value filters: b has size 20, so asking for size 10 yields no
        // rows.
        f = table.createQueryFilter(b);
        f.setValueFilter(2, true, QueryFilter.EQUAL, 10L);
        assertEquals(0, count(table.query(f)));

        // A projection keeps the table's indexes and leaves the other fields undefined
        f = table.createQueryFilter(b);
        f.setProjection(new String[] { "size" });
        Tuple t = first(table.query(f));
        assertEquals(Long.valueOf(20), t.getLongField(2));
        assertTrue(t.isUndefined(1));
        // The key is null because id was not in the projection, while size keeps its table index
        // 2.
        assertNull(t.getKey());
    }

    @Test
    public void sqlQueriesUseProjectionIndexesAndOutliveClose() throws IOException {
        insert("a.jpg", 10);
        insert("b.jpg", 20);
        // In this raw-SQL form the result indexes follow the projection order, size at 0 and name
        // at 1. The bound "15" lets only b (size 20) through.
        QueryResult qr = table.query(new String[] { "size", "name" }, null, "size > ?", new String[] { "15" },
                null, null, null, null, null, true);
        Tuple t = qr.nextElement();
        assertEquals(Long.valueOf(20), t.getLongField(0));
        assertEquals("b.jpg", t.getStringField(1));
        assertFalse(qr.hasMoreElements());
        qr.close();

        // rawQuery hands back the Cursor itself. After table.close drops the reference count to 0,
        // the cursor can still be read, and createTuple maps it through the schema, with name at
        // 1; "name DESC" puts b first.
        Cursor cursor = table.rawQuery(null, null, null, null, null, null, null, "name DESC", null, false);
        table.close();
        assertEquals(0, table.getReferencesCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("b.jpg", CursorQueryResult.createTuple(cursor, table.getSchema()).getStringField(1));
        cursor.close();
    }

    @Test
    public void bulkOperationsAreAtomic() throws IOException {
        Long a = insert("a.jpg", 10);
        Long b = insert("b.jpg", 20);
        events.clear();

        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        Tuple update = table.createNewRow(a);
        update.setField(1, "a2.jpg");
        // Judging by the events, code 1 updates, 2 deletes and 0 inserts; notifications arrive in
        // operation order.
        ops.add(table.new BulkOperation(1, update));
        ops.add(table.new BulkOperation(2, b));
        Tuple c = row("c.jpg", 30);
        ops.add(table.new BulkOperation(0, c));
        table.bulkOperations(ops);
        assertEquals("[a2.jpg, c.jpg]", names(table.query()).toString());
        // c's key is assigned during the bulk insert, so it is read only after the call.
        assertEquals("[update " + a + ", delete " + b + ", insert " + c.getKey() + "]", events.toString());

        // A failing operation undoes the ones before it and nothing is reported
        events.clear();
        ops.clear();
        ops.add(table.new BulkOperation(2, a));
        Tuple duplicate = row("dup.jpg", 1);
        // Gives the insert the key c already has, so it fails after the delete of a has run. The
        // assertions below show the delete was undone.
        duplicate.setField(0, c.getKey());
        ops.add(table.new BulkOperation(0, duplicate));
        try {
            table.bulkOperations(ops);
            fail();
        } catch (IOException expected) {
        }
        assertEquals("[a2.jpg, c.jpg]", names(table.query()).toString());
        // No observer call is made for a batch that rolled back, not even for the delete that ran
        // first.
        assertTrue(events.isEmpty());
    }

    @Test
    public void notNullColumnIsEnforced() throws IOException {
        Tuple t = table.createNewRow();
        t.setField(1, "no_date.jpg");
        // Size is also unset, but only the missing order_date, field 3, is reported.
        try {
            table.insert(t);
            fail();
        } catch (Table.ConstraintViolationException e) {
            assertEquals(3, e.getFieldIdx());
        }
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        // A valid insert comes first; the failing second row rolls it back, leaving the table
        // empty.
        ops.add(table.new BulkOperation(0, row("ok.jpg", 1)));
        ops.add(table.new BulkOperation(0, t));
        try {
            table.bulkOperations(ops);
            fail();
        } catch (Table.ConstraintViolationException expected) {
        }
        assertEquals(0, count(table.query()));
    }

    @Test
    public void stringKeysAndAddedColumns() throws IOException {
        // Unnamed columns, a string key, as BalloonsStatus creates its table
        SQLiteTable balloons = new SQLiteTable(context, dbName, "balloons", new int[] { 0, 1 }, 0);
        balloons.open();
        Tuple t = balloons.createNewRow("7");
        t.setField(1, 1L);
        balloons.insert(t);
        assertTrue(balloons.contains("7"));
        assertFalse(balloons.contains("8"));

        // The default "-1" applies to rows already stored, which is why the existing row reads
        // back -1.
        balloons.addColumn("extra", "integer", "-1");
        Cursor cursor = balloons.rawQuery(new String[] { "extra" }, null, null, null, null, null, null, null,
                null, false);
        assertTrue(cursor.moveToFirst());
        assertEquals(-1, cursor.getLong(0));
        cursor.close();
        balloons.close();
    }

    @Test
    public void keyValueStore() throws IOException {
        // Two stores on the same table: other.load sees what store saved, including the removal of
        // "user".
        StringKeyValueSQLiteStore store = new StringKeyValueSQLiteStore(context, dbName, "config");
        store.put("server", "http://127.0.0.1");
        store.put("user", "anna");
        store.save();
        store.remove("user");
        store.save();

        StringKeyValueSQLiteStore other = new StringKeyValueSQLiteStore(context, dbName, "config");
        other.load();
        assertEquals("http://127.0.0.1", other.get("server"));
        assertNull(other.get("user"));

        // reset clears the stored table, not just other's memory, so store.load afterwards finds
        // no "server".
        other.reset();
        store.load();
        assertNull(store.get("server"));
    }
}
