/*
 * Keeps string pairs in a Hashtable in memory and persists them in an SQLite table. get, put and
 * remove touch only memory; load replaces memory with the stored rows, save replaces the stored
 * rows with memory, and reset empties both. Changes put in memory reach the table only when save
 * runs.
 */
package com.gallavio.platform.storage;

import android.content.Context;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * StringKeyValueStore kept in an SQLite table named after the store, with a key and a value
 * column, in the shared database.
 */
public class StringKeyValueSQLiteStore implements StringKeyValueStore {

    /**
     * Column 0, _key, is the table key; column 1 holds the value.
     */
    private static final String[] COLS_NAME = { "_key", "_value" };
    private static final int[] COLS_TYPE = { 0, 0 };

    private final SQLiteTable table;
    private final Hashtable<String,String> values = new Hashtable<String,String>();

    public StringKeyValueSQLiteStore(Context context, String dbName, String storeName) {
        table = new SQLiteTable(context, dbName, storeName, COLS_NAME, COLS_TYPE, 0);
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * Hashtable rejects null, so a null key or value throws NullPointerException here.
     */
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void load() throws IOException {
        table.open();
        QueryResult result = null;
        try {
            result = table.query();
            // Memory is cleared only after the query succeeds, so a failing query leaves the
            // previous values in place.
            values.clear();
            while (result.hasMoreElements()) {
                Tuple row = result.nextElement();
                values.put(row.getStringField(0), row.getStringField(1));
            }
        } finally {
            if (result != null) {
                result.close();
            }
            table.close();
        }
    }

    /**
     * Rewrites the whole table in one transaction.
     */
    public void save() throws IOException {
        table.open();
        table.beginTransaction();
        try {
            // The clear runs inside the transaction, so a failed insert rolls it back too and the
            // previous rows stay stored.
            table.reset();
            for (Map.Entry<String,String> entry : values.entrySet()) {
                Tuple row = table.createNewRow(entry.getKey());
                row.setField(1, entry.getValue());
                table.insert(row);
            }
            table.setTransactionSuccessful();
        } finally {
            table.endTransaction();
            table.close();
        }
    }

    public void reset() throws IOException {
        values.clear();
        table.open();
        try {
            table.reset();
        } finally {
            table.close();
        }
    }
}
