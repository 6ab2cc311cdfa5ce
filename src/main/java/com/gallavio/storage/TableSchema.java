package com.gallavio.storage;

/**
 * Describes the columns of a table: their names, types (Table.TYPE_STRING or Table.TYPE_LONG),
 * attributes (Table.ATTR_NONE or Table.ATTR_NOT_NULL) and which column is the key.
 * A schema is immutable.
 */
public class TableSchema {

    /**
     * Names and types are stored as passed. Attributes are copied into an array of arity length.
     */
    private final String[] colsName;
    private final int[] colsType;
    private final int[] colsAttr;
    private final int keyIdx;
    private final boolean autoincrement;

    /**
     * @param colsAttr may be null or shorter than colsName; missing attributes are Table.ATTR_NONE
     * @param keyIdx the key column, -1 if the schema has none (a sub schema without the key)
     */
    public TableSchema(String[] colsName, int[] colsType, int[] colsAttr, int keyIdx, boolean autoincrement) {
        // A name without a type, or a type without a name, would make getColType and getColName
        // disagree on an index.
        if (colsName.length != colsType.length) {
            throw new IllegalArgumentException("Column names and types differ in number");
        }
        this.colsName = colsName;
        this.colsType = colsType;
        this.colsAttr = new int[colsName.length];
        // Attributes past the end of colsAttr stay 0. Extra ones are ignored: three names with
        // attrs [a] give [a, 0, 0].
        for (int i = 0; colsAttr != null && i < colsAttr.length && i < colsName.length; ++i) {
            this.colsAttr[i] = colsAttr[i];
        }
        this.keyIdx = keyIdx;
        this.autoincrement = autoincrement;
    }

    public int getArity() {
        return colsName.length;
    }

    public String getColName(int idx) {
        return colsName[idx];
    }

    public int getColType(int idx) {
        return colsType[idx];
    }

    public int getColAttr(int idx) {
        return colsAttr[idx];
    }

    public int getKeyIdx() {
        return keyIdx;
    }

    public boolean isAutoincrement() {
        return autoincrement;
    }

    /**
     * @return the index of the named column, -1 if there is none
     */
    public int getColIndex(String colName) {
        // Linear scan, and the first match wins. A null name matches nothing, so the result is -1.
        for (int i = 0; i < colsName.length; ++i) {
            if (colsName[i].equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @throws IllegalArgumentException if the schema has no such column
     */
    public int getColIndexOrThrow(String colName) {
        int idx = getColIndex(colName);
        if (idx < 0) {
            throw new IllegalArgumentException("Unknown column: " + colName);
        }
        return idx;
    }

    /**
     * Returns a schema holding only the given columns, in the given order, as a projection
     * yields them. The key stays the key if it is among them.
     *
     * @throws IllegalArgumentException if a column is not in this schema
     */
    public TableSchema createSubSchema(String[] names) {
        // Example: schema (id, name, size) with key 0 and names {"size", "id"} gives types in that
        // order and key index 1.
        int[] types = new int[names.length];
        int[] attrs = new int[names.length];
        int subKeyIdx = -1;
        for (int i = 0; i < names.length; ++i) {
            int idx = getColIndexOrThrow(names[i]);
            types[i] = colsType[idx];
            attrs[i] = colsAttr[idx];
            // If a name is listed twice, the key index is that of its last occurrence.
            if (idx == keyIdx) {
                subKeyIdx = i;
            }
        }
        // Autoincrement only makes sense with the key present, so a projection without the key
        // drops it.
        return new TableSchema(names, types, attrs, subKeyIdx, autoincrement && subKeyIdx >= 0);
    }
}
