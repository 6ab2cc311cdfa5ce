/*
 * Stores the rows of one application table in an SQLite file and maps tuples to SQL rows and back.
 * Every database access goes through getDatabase, which, under the lock of the static map, opens
 * or reuses the connection for the file and runs the create statement once per connection. Writes
 * convert tuples with toContentValues, which keeps only defined fields. Reads wrap cursors in
 * CursorQueryResult, which maps columns back by name. SQL errors are logged and rethrown as
 * IOException, except in the transaction methods, which throw IllegalStateException.
 */
package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A table in an SQLite database of the application. Each table has a database file of its own,
 * named after the database and the table (getDbPath), because tables are joined by attaching the
 * file of one to the connection of another under a fixed alias. Its SQLiteDatabase stays open
 * for the life of the process: so the cursors returned by the queries stay usable after the
 * table is closed. open() and close() keep a count of the uses of
 * the table; the SQL table is created, if missing, when the table is first used.
 * Columns of type Table.TYPE_LONG are INTEGER, those of Table.TYPE_STRING are TEXT.
 */
public class SQLiteTable extends SQLTable {

    private static final String TAG_LOG = SQLiteTable.class.getSimpleName();

    /** The open databases, by file path */
    private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    private final Context context;
    private final String dbName;
    /**
     * Count of open() calls minus close() calls, never below zero; changing it neither opens nor
     * closes the database.
     */
    private int references = 0;
    /** The database in which this table is known to exist */
    private SQLiteDatabase createdIn;

    /**
     * The columns are named "_id" (the key) and "col_<index>".
     */
    public SQLiteTable(Context context, String dbName, String tableName, int[] colsType, int keyIdx) {
        this(context, dbName, tableName, null, colsType, null, keyIdx, false);
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
            int keyIdx) {
        this(context, dbName, tableName, colsName, colsType, null, keyIdx, false);
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
            int keyIdx, boolean autoincrement) {
        this(context, dbName, tableName, colsName, colsType, null, keyIdx, autoincrement);
    }

    /**
     * @param colsAttr Table.ATTR_NONE or Table.ATTR_NOT_NULL for each column; may be null
     */
    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
            int[] colsAttr, int keyIdx, boolean autoincrement) {
        // A null colsName is replaced by defaultColNames, sized from colsType.
        super(tableName, new TableSchema(colsName != null ? colsName : defaultColNames(colsType.length, keyIdx),
                colsType, colsAttr, keyIdx, autoincrement));
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Names columns by their index, and the key column is _id: count 3 and keyIdx 1 give {col_0,
     * _id, col_2}.
     */
    private static String[] defaultColNames(int count, int keyIdx) {
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = i == keyIdx ? "_id" : "col_" + i;
        }
        return names;
    }

    /**
     * The database is opened first, so a failure throws before the count rises and a failed open
     * needs no matching close.
     */
    public synchronized void open() throws IOException {
        getDatabase();
        references++;
    }

    /**
     * Extra calls are ignored rather than driving the count negative; the connection stays in the
     * static map either way.
     */
    public synchronized void close() {
        if (references > 0) {
            references--;
        }
    }

    /**
     * @return the number of open() calls not yet matched by a close()
     */
    public synchronized int getReferencesCount() {
        return references;
    }

    public String getDbPath() {
        return context.getDatabasePath(getFileName()).getAbsolutePath();
    }

    /**
     * Example: dbName media and table pictures give the file media-pictures, which getDbPath
     * resolves inside the application's database directory.
     */
    private String getFileName() {
        return dbName + "-" + getName();
    }

    public boolean contains(Object key) throws IOException {
        try {
            // Counts the matching rows with the key bound as a parameter in its string form, so
            // the key text is never spliced into the SQL.
            return DatabaseUtils.queryNumEntries(getDatabase(), getName(), getKeyColName() + " = ?",
                    new String[] { key.toString() }) > 0;
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    public QueryResult query(QueryFilter filter, int orderByColIdx, boolean ascending) throws IOException {
        // The filter appends its bound values to args while it builds the selection, so args must
        // be filled before it is turned into an array below.
        Vector<String> args = new Vector<String>();
        String selection = filter != null ? filter.getSelection(getSchema(), args) : null;
        String[] projection = filter != null ? filter.getProjection() : null;
        // A negative index means no ordering; index 2 with ascending false and default names gives
        // col_2 DESC.
        String orderBy = orderByColIdx >= 0 ? getColName(orderByColIdx) + (ascending ? " ASC" : " DESC") : null;
        try {
            Cursor cursor = getDatabase().query(getName(), projection, selection,
                    args.toArray(new String[args.size()]), null, null, orderBy);
            return new CursorQueryResult(cursor, getSchema());
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    public QueryResult query(String[] projection, Map<String,String> projectionMap, String selection,
            String[] selectionArgs, String tables, String groupBy, String having, String orderBy,
            String limit, boolean distinct) throws IOException {
        Cursor cursor = rawQuery(projection, projectionMap, selection, selectionArgs, tables, groupBy,
                having, orderBy, limit, distinct);
        // With a projection, the tuples use a sub-schema of the projected columns, so
        // CursorQueryResult fills fields by name within that smaller schema.
        TableSchema schema = projection != null ? getSchema().createSubSchema(projection) : getSchema();
        return new CursorQueryResult(cursor, schema);
    }

    public Cursor rawQuery(String[] projection, Map<String,String> projectionMap, String selection,
            String[] selectionArgs, String tables, String groupBy, String having, String orderBy,
            String limit, boolean distinct) throws IOException {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // tables may name several tables, such as a join with an attached database; null queries
        // this table alone.
        builder.setTables(tables != null ? tables : getName());
        builder.setProjectionMap(projectionMap);
        builder.setDistinct(distinct);
        try {
            // The returned cursor stays open until the caller closes it.
            return builder.query(getDatabase(), projection, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    protected void insertTuple(Tuple tuple) throws IOException {
        try {
            ContentValues values = toContentValues(tuple, true);
            int keyIdx = getSchema().getKeyIdx();
            // An autoincrement table without a given key takes one from the shared sequence of
            // nextKey rather than from SQLite's own counter for this table.
            if (tuple.isUndefined(keyIdx) && getSchema().isAutoincrement()) {
                values.put(getKeyColName(), nextKey());
            }
            // The key column is passed as the null-column hint, so a tuple with no defined field
            // still inserts a row instead of an INSERT with no columns.
            long rowId = getDatabase().insertOrThrow(getName(), getKeyColName(), values);
            // For an INTEGER PRIMARY KEY the row id is the key, so the generated key is written
            // back: if nextKey gave 42, the row and the tuple both get 42. A TEXT key left
            // undefined stays undefined.
            if (tuple.isUndefined(keyIdx) && getSchema().getColType(keyIdx) == Table.TYPE_LONG) {
                tuple.setField(keyIdx, rowId);
            }
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    protected boolean updateTuple(Tuple tuple) throws IOException {
        Object key = tuple.getKey();
        if (key == null) {
            throw new IOException("Cannot update a row without key in " + getName());
        }
        // The key is left out of the SET values, so only defined non-key fields are written; with
        // none, the method returns false without touching the database.
        ContentValues values = toContentValues(tuple, false);
        if (values.size() == 0) {
            return false;
        }
        try {
            return getDatabase().update(getName(), values, getKeyColName() + " = ?",
                    new String[] { key.toString() }) > 0;
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    protected boolean deleteTuple(Object key) throws IOException {
        try {
            return getDatabase().delete(getName(), getKeyColName() + " = ?", new String[] { key.toString() }) > 0;
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    protected void deleteAllTuples() throws IOException {
        try {
            getDatabase().delete(getName(), null, null);
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    protected boolean[] executeBulkOperations(Vector<BulkOperation> ops) throws IOException {
        // changed[i] reports whether ops[i] altered a row; an insert counts as true because
        // insertTuple returns only on success.
        boolean[] changed = new boolean[ops.size()];
        SQLiteDatabase db = getDatabase();
        // All operations run in one transaction: an IOException from any of them skips
        // setTransactionSuccessful, so endTransaction rolls back the whole batch and the exception
        // reaches the caller.
        db.beginTransaction();
        try {
            for (int i = 0; i < ops.size(); ++i) {
                BulkOperation op = ops.elementAt(i);
                if (op.getOperation() == Table.OP_INSERT) {
                    insertTuple(op.getTuple());
                    changed[i] = true;
                } else if (op.getOperation() == Table.OP_UPDATE) {
                    changed[i] = updateTuple(op.getTuple());
                } else {
                    changed[i] = deleteTuple(op.getKey());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    public void addColumn(String colName, String sqlType, String defaultValue) throws IOException {
        StringBuffer sql = new StringBuffer("ALTER TABLE ");
        // colName and sqlType go into the SQL as given; size, INTEGER and 0 give ALTER TABLE t ADD
        // COLUMN size INTEGER DEFAULT '0'.
        sql.append(getName()).append(" ADD COLUMN ").append(colName).append(' ').append(sqlType);
        if (defaultValue != null) {
            // DDL takes no parameters, so the value is given as an escaped literal
            sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(defaultValue));
        }
        execSQL(sql.toString());
    }

    /**
     * These run on the same cached connection as every other method, so a caller can wrap several
     * table calls in one transaction, as StringKeyValueSQLiteStore.save does.
     */
    public void beginTransaction() {
        getDatabaseOrFail().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabaseOrFail().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabaseOrFail().endTransaction();
    }

    public void execSQL(String sql) throws IOException {
        try {
            getDatabase().execSQL(sql);
        } catch (SQLException e) {
            throw toIOException(e);
        }
    }

    private String getKeyColName() {
        return getColName(getSchema().getKeyIdx());
    }

    /**
     * @param withKey false to leave the key out
     */
    private ContentValues toContentValues(Tuple tuple, boolean withKey) {
        TableSchema schema = getSchema();
        ContentValues values = new ContentValues();
        for (int i = 0; i < schema.getArity(); ++i) {
            // Undefined fields are skipped, so an insert leaves those columns to their SQL default
            // and an update leaves them unchanged.
            if (tuple.isUndefined(i) || (!withKey && i == schema.getKeyIdx())) {
                continue;
            }
            if (schema.getColType(i) == Table.TYPE_LONG) {
                values.put(schema.getColName(i), tuple.getLongField(i));
            } else {
                values.put(schema.getColName(i), tuple.getStringField(i));
            }
        }
        return values;
    }

    /**
     * Serves the methods that cannot throw IOException; an open or create failure is rethrown as
     * IllegalStateException carrying only the message.
     */
    private SQLiteDatabase getDatabaseOrFail() {
        try {
            return getDatabase();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The autoincrement tables of a database draw their keys from one sequence, so that a row
     * moved from one table to another (a source's excluded items and its metadata) keeps a key
     * no row of the other table has.
     */
    private long nextKey() throws IOException {
        // Holds the same lock as getDatabase, because both use the unsynchronized map of open
        // databases and two callers must not get the same sequence row.
        synchronized (databases) {
            try {
                // The sequence has its own file per dbName, so every table of that database shares
                // it.
                SQLiteDatabase keys = openDatabase(dbName + "-key_sequence");
                keys.execSQL("CREATE TABLE IF NOT EXISTS key_sequence (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                long key = keys.insertOrThrow("key_sequence", "_id", new ContentValues());
                // Deleting the rows keeps the table empty, while AUTOINCREMENT still never reuses
                // an id: after 42, the next call returns 43 even though the table was emptied.
                keys.delete("key_sequence", null, null);
                return key;
            } catch (SQLException e) {
                throw toIOException(e);
            }
        }
    }

    /**
     * Callers hold the lock on databases; a cached connection that has been closed is replaced by
     * a new one under the same path key.
     */
    private SQLiteDatabase openDatabase(String fileName) {
        String path = context.getDatabasePath(fileName).getAbsolutePath();
        SQLiteDatabase db = databases.get(path);
        if (db == null || !db.isOpen()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Opening database " + path);
            }
            db = context.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
            databases.put(path, db);
        }
        return db;
    }

    /**
     * Returns the database of this table, opening it and creating the table in it when needed.
     */
    private SQLiteDatabase getDatabase() throws IOException {
        synchronized (databases) {
            try {
                SQLiteDatabase db = openDatabase(getFileName());
                // createdIn is the connection the create statement last ran on; a new or reopened
                // connection runs it again, which IF NOT EXISTS makes harmless.
                if (createdIn != db) {
                    db.execSQL(getCreateStatement());
                    createdIn = db;
                }
                return db;
            } catch (SQLException e) {
                throw toIOException(e);
            }
        }
    }

    /**
     * Example: default names, types LONG and STRING, key 0 and autoincrement give CREATE TABLE IF
     * NOT EXISTS t (_id INTEGER PRIMARY KEY AUTOINCREMENT, col_1 TEXT).
     */
    private String getCreateStatement() {
        TableSchema schema = getSchema();
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(getName()).append(" (");
        for (int i = 0; i < schema.getArity(); ++i) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(schema.getColName(i));
            sql.append(schema.getColType(i) == Table.TYPE_LONG ? " INTEGER" : " TEXT");
            if (i == schema.getKeyIdx()) {
                sql.append(" PRIMARY KEY");
                if (schema.isAutoincrement()) {
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        return sql.append(')').toString();
    }

    private IOException toIOException(SQLException e) {
        Log.error(TAG_LOG, "SQL error on table " + getName(), e);
        // The SQLException is kept as the cause through initCause, since the IOException is built
        // from the message alone.
        IOException ioe = new IOException(e.getMessage());
        ioe.initCause(e);
        return ioe;
    }
}
