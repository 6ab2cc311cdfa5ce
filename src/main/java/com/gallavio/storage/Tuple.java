package com.gallavio.storage;

/**
 * A row of a table. Each field is either undefined or holds a value; a null value means
 * undefined, so setField(i, null) clears a field. Rows read from a table leave the columns that
 * were not read (or are NULL) undefined, and update() writes only the defined fields.
 * Field indexes are those of the tuple's schema.
 */
public class Tuple {

    private final TableSchema schema;
    private final Object[] fields;

    public Tuple(TableSchema schema) {
        this.schema = schema;
        // All fields start undefined (null).
        this.fields = new Object[schema.getArity()];
    }

    public TableSchema getTableSchema() {
        return schema;
    }

    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    /**
     * @return the value of the key column (a Long or a String), null if undefined
     */
    public Object getKey() {
        // A schema without a key (index -1) has no key value, so this gives null rather than an
        // index error.
        int keyIdx = schema.getKeyIdx();
        return keyIdx < 0 ? null : fields[keyIdx];
    }

    public boolean isUndefined(int idx) {
        return fields[idx] == null;
    }

    public Object getFieldOrNullIfUndefined(int idx) {
        return fields[idx];
    }

    /**
     * @throws IllegalStateException if the field is undefined
     */
    public Long getLongField(int idx) {
        // A Long is returned as is. Another Number is truncated by longValue. Anything else is
        // parsed as text, which throws NumberFormatException if it is not a number.
        return toLong(getDefinedField(idx));
    }

    public Long getLongFieldOrNullIfUndefined(int idx) {
        return fields[idx] == null ? null : toLong(fields[idx]);
    }

    /**
     * @throws IllegalStateException if the field is undefined
     */
    public String getStringField(int idx) {
        // Any value is turned into text, so a Long field gives its decimal form.
        return getDefinedField(idx).toString();
    }

    public String getStringFieldOrNullIfUndefined(int idx) {
        return fields[idx] == null ? null : fields[idx].toString();
    }

    public void setField(int idx, String value) {
        fields[idx] = value;
    }

    public void setField(int idx, long value) {
        // Boxed, so that isUndefined can still tell a stored value from null.
        fields[idx] = Long.valueOf(value);
    }

    /**
     * @param value a Long, a String or null (undefined)
     */
    public void setField(int idx, Object value) {
        // Any other type is accepted here too; the typed getters convert it when read.
        fields[idx] = value;
    }

    private Object getDefinedField(int idx) {
        if (fields[idx] == null) {
            throw new IllegalStateException("Field " + schema.getColName(idx) + " is undefined");
        }
        return fields[idx];
    }

    private static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long)value;
        } else if (value instanceof Number) {
            return Long.valueOf(((Number)value).longValue());
        } else {
            return Long.valueOf(Long.parseLong(value.toString()));
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Tuple[");
        for (int i = 0; i < fields.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(schema.getColName(i)).append('=');
            // Undefined is shown explicitly, so it is not confused with the text "null".
            sb.append(fields[i] == null ? "<undefined>" : fields[i]);
        }
        return sb.append(']').toString();
    }
}
