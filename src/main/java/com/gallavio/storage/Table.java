package com.gallavio.storage;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * A table of typed rows with one key column. Keys are Long (a long key column, possibly
 * autoincrement) or String. Each change made through the table is reported to its observers once
 * it is stored. open() and close() nest: each open needs its own close.
 */
public abstract class Table {

    /** Column types */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_LONG   = 1;

    /** Column attributes: a NOT NULL column must be defined in every inserted row */
    public static final int ATTR_NONE     = 0;
    public static final int ATTR_NOT_NULL = 1;

    /** Bulk operation codes */
    public static final int OP_INSERT = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_DELETE = 2;

    private final String name;
    private final TableSchema schema;
    private final Vector<TableObserver> observers = new Vector<TableObserver>();

    protected Table(String name, TableSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    public abstract boolean contains(Object key) throws IOException;

    /**
     * Returns the rows that the filter selects, ordered by column orderByColIdx (-1 for no
     * order). The rows keep the table's column indexes; columns outside the filter's projection
     * are undefined.
     */
    public abstract QueryResult query(QueryFilter filter, int orderByColIdx, boolean ascending) throws IOException;

    /**
     * A plain SQL query over this table, or over the given tables (a join). The rows have the
     * columns of the projection, in its order (all the table's columns if it is null).
     */
    public abstract QueryResult query(String[] projection, Map<String,String> projectionMap, String selection,
            String[] selectionArgs, String tables, String groupBy, String having, String orderBy,
            String limit, boolean distinct) throws IOException;

    /**
     * Stores a new row. When the key is autoincrement and undefined in tuple, the new key is
     * written into tuple.
     */
    protected abstract void insertTuple(Tuple tuple) throws IOException;

    /**
     * @return true if a row with the tuple's key was found and changed
     */
    protected abstract boolean updateTuple(Tuple tuple) throws IOException;

    /**
     * @return true if a row was deleted
     */
    protected abstract boolean deleteTuple(Object key) throws IOException;

    protected abstract void deleteAllTuples() throws IOException;

    /**
     * Runs all the operations as one unit: either all of them are stored or none is.
     *
     * @return for each operation, whether it changed a row
     */
    protected abstract boolean[] executeBulkOperations(Vector<BulkOperation> ops) throws IOException;

    public String getName() {
        return name;
    }

    public TableSchema getSchema() {
        return schema;
    }

    public int getArity() {
        return schema.getArity();
    }

    public String getColName(int idx) {
        return schema.getColName(idx);
    }

    /**
     * @throws IllegalArgumentException if the table has no such column
     */
    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    public Tuple createNewRow() {
        return new Tuple(schema);
    }

    /**
     * The fields other than the key stay undefined.
     */
    public Tuple createNewRow(Object key) {
        Tuple tuple = new Tuple(schema);
        tuple.setField(schema.getKeyIdx(), key);
        return tuple;
    }

    public QueryFilter createQueryFilter() {
        return new QueryFilter();
    }

    public QueryFilter createQueryFilter(Object key) {
        return new QueryFilter(key);
    }

    public QueryFilter createQueryFilter(Vector keys) {
        return new QueryFilter(keys);
    }

    public QueryResult query() throws IOException {
        // A null filter selects every row, and -1 means no order.
        return query(null, -1, true);
    }

    public QueryResult query(QueryFilter filter) throws IOException {
        return query(filter, -1, true);
    }

    /**
     * @throws ConstraintViolationException if a NOT NULL column is undefined
     */
    public void insert(Tuple tuple) throws IOException {
        // Checked before storing, so a rejected row reaches neither the table nor the observers.
        checkConstraints(tuple);
        insertTuple(tuple);
        // Observers are told only after the row is stored. The tuple then carries any new
        // autoincrement key.
        for (TableObserver observer : getObservers()) {
            observer.tupleInserted(tuple);
        }
    }

    /**
     * Writes the defined fields of tuple into the row with its key. A missing row is left alone.
     */
    public void update(Tuple tuple) throws IOException {
        // No notification is sent when no row had the tuple's key.
        if (updateTuple(tuple)) {
            for (TableObserver observer : getObservers()) {
                observer.tupleUpdated(tuple);
            }
        }
    }

    public void delete(Object key) throws IOException {
        if (deleteTuple(key)) {
            for (TableObserver observer : getObservers()) {
                observer.tupleDeleted(key);
            }
        }
    }

    /**
     * Deletes every row.
     */
    public void reset() throws IOException {
        deleteAllTuples();
        for (TableObserver observer : getObservers()) {
            observer.tableReset();
        }
    }

    /**
     * Runs the operations in one transaction, then tells the observers about each change.
     *
     * @throws ConstraintViolationException if an inserted row breaks a constraint; nothing is
     * then stored
     */
    public void bulkOperations(Vector<BulkOperation> ops) throws IOException {
        // Every insert is checked before any operation runs, so one bad row stops the whole bulk
        // with nothing stored. Updates are not checked because they write only defined fields.
        for (BulkOperation op : ops) {
            if (op.op == OP_INSERT) {
                checkConstraints(op.tuple);
            }
        }
        // Holds one entry per operation, so changed[i] belongs to ops.elementAt(i).
        boolean[] changed = executeBulkOperations(ops);
        // Notifications come in operation order, after the whole bulk is stored, and only for
        // operations that changed a row.
        for (int i = 0; i < ops.size(); ++i) {
            if (!changed[i]) {
                continue;
            }
            BulkOperation op = ops.elementAt(i);
            for (TableObserver observer : getObservers()) {
                if (op.op == OP_INSERT) {
                    observer.tupleInserted(op.tuple);
                } else if (op.op == OP_UPDATE) {
                    observer.tupleUpdated(op.tuple);
                } else {
                    observer.tupleDeleted(op.key);
                }
            }
        }
    }

    public void registerObserver(TableObserver observer) {
        observers.addElement(observer);
    }

    private TableObserver[] getObservers() {
        // A copy, so an observer that registers another one during a notification does not disturb
        // the loop.
        return observers.toArray(new TableObserver[0]);
    }

    private void checkConstraints(Tuple tuple) {
        for (int i = 0; i < schema.getArity(); ++i) {
            if (schema.getColAttr(i) == ATTR_NOT_NULL && tuple.isUndefined(i)) {
                throw new ConstraintViolationException(i);
            }
        }
    }

    /**
     * One change of a bulk: OP_INSERT or OP_UPDATE of a tuple, or OP_DELETE of a key.
     */
    public class BulkOperation {
        private final int op;
        private final Tuple tuple;
        private final Object key;

        public BulkOperation(int op, Tuple tuple) {
            // For OP_DELETE the key is taken from the tuple. Inserts and updates keep a null key,
            // and their observers get the tuple.
            this(op, tuple, op == OP_DELETE ? tuple.getKey() : null);
        }

        public BulkOperation(int op, Object key) {
            this(op, null, key);
        }

        private BulkOperation(int op, Tuple tuple, Object key) {
            if (op < OP_INSERT || op > OP_DELETE || (op != OP_DELETE && tuple == null)) {
                throw new IllegalArgumentException("Invalid bulk operation " + op);
            }
            this.op = op;
            this.tuple = tuple;
            this.key = key;
        }

        public int getOperation() {
            return op;
        }

        public Tuple getTuple() {
            return tuple;
        }

        public Object getKey() {
            return key;
        }
    }

    /**
     * A row broke a column constraint.
     */
    public static class ConstraintViolationException extends RuntimeException {
        /**
         * The index of the column in the table's schema.
         */
        private final int fieldIdx;

        public ConstraintViolationException(int fieldIdx) {
            super("Constraint violated by field " + fieldIdx);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() {
            return fieldIdx;
        }
    }
}
