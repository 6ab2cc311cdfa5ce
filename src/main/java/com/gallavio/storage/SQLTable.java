package com.gallavio.storage;

import java.io.IOException;
import java.util.Map;

/**
 * A Table stored in an SQL database, which also accepts plain SQL.
 */
public abstract class SQLTable extends Table {

    protected SQLTable(String name, TableSchema schema) {
        super(name, schema);
    }

    /**
     * Adds a column to the stored table (ALTER TABLE ... ADD COLUMN).
     *
     * @param sqlType the SQL type, e.g. "integer" or "text"
     */
    public void addColumn(String colName, String sqlType) throws IOException {
        // Without a default, the existing rows hold NULL in the new column.
        addColumn(colName, sqlType, null);
    }

    /**
     * @param defaultValue the value given to the existing rows, null for none
     */
    public abstract void addColumn(String colName, String sqlType, String defaultValue) throws IOException;

    /**
     * Call setTransactionSuccessful after the last change and endTransaction in a finally block.
     * Without the mark, endTransaction rolls back every change.
     */
    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    /**
     * Commits the transaction if it was marked successful, otherwise rolls it back.
     */
    public abstract void endTransaction();

    public abstract void execSQL(String sql) throws IOException;

    /**
     * @return the absolute path of the database file holding this table
     */
    public abstract String getDbPath();

    /**
     * Same as the plain SQL query, but returns the database's own cursor.
     */
    public abstract Object rawQuery(String[] projection, Map<String,String> projectionMap, String selection,
            String[] selectionArgs, String tables, String groupBy, String having, String orderBy,
            String limit, boolean distinct) throws IOException;
}
