package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

/**
 * The rows of an SQLite cursor, as tuples of a schema.
 */
public class CursorQueryResult implements QueryResult {

    private final Cursor cursor;
    private final TableSchema schema;

    public CursorQueryResult(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    /**
     * Builds a tuple of the schema from the current row of the cursor. Each cursor column fills
     * the schema column of the same name; NULL values and the schema columns that the cursor
     * lacks stay undefined.
     */
    public static Tuple createTuple(Cursor cursor, TableSchema schema) {
        Tuple tuple = new Tuple(schema);
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            // Columns are matched by name, so the cursor may hold fewer, more or reordered
            // columns; a name unknown to the schema gives -1 and is skipped.
            int idx = schema.getColIndex(cursor.getColumnName(i));
            if (idx < 0 || cursor.isNull(i)) {
                continue;
            }
            if (schema.getColType(idx) == Table.TYPE_LONG) {
                tuple.setField(idx, cursor.getLong(i));
            } else {
                // Any type other than TYPE_LONG is read as a string, which SQLite converts from
                // the stored value.
                tuple.setField(idx, cursor.getString(i));
            }
        }
        return tuple;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean hasMoreElements() {
        // The position starts at -1, before the first row; e.g. with 3 rows this is true at -1, 0
        // and 1 and false at 2, and an empty cursor gives false at once.
        return cursor.getPosition() < cursor.getCount() - 1;
    }

    /**
     * @return the next row, or null when there are no more (callers such as
     * MediaMetadataUtils.findItemWithValues read the first row without checking)
     */
    public Tuple nextElement() {
        if (!cursor.moveToNext()) {
            return null;
        }
        return createTuple(cursor, schema);
    }

    public int getCount() {
        return cursor.getCount();
    }

    public void close() {
        // The cursor is freed only here, so every result must be closed by its user.
        cursor.close();
    }
}
