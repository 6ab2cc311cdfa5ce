package com.gallavio.storage;

import java.util.Vector;

/**
 * Selects rows of a table. A filter may pick one key or a set of keys (applied to the key column
 * of the table it is run on) and any number of value terms on columns. The value terms are
 * combined from left to right, each with AND or OR; the and flag of the first term is not used.
 * The key selection and the value terms must all hold. A projection limits the columns read.
 */
public class QueryFilter {

    public static final int EQUAL     = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE      = 6;

    private Object key;
    private Vector keys;
    private String[] projection;

    /**
     * Each term is {column index, and flag, operator, value}, kept in the order added.
     */
    private final Vector<Object[]> valueFilters = new Vector<Object[]>();

    public QueryFilter() {
    }

    public QueryFilter(Object key) {
        this.key = key;
    }

    /**
     * @param keys the keys of the rows to select
     */
    public QueryFilter(Vector keys) {
        this.keys = keys;
    }

    /**
     * Adds a term comparing column colIdx with value.
     *
     * @param and true to AND the term with the previous ones, false to OR it
     * @param operator EQUAL, NOT_EQUAL or LIKE (value is then a pattern with % and _)
     */
    public void setValueFilter(int colIdx, boolean and, int operator, Object value) {
        // Checked here because getSelection treats every operator other than EQUAL and NOT_EQUAL
        // as LIKE.
        if (operator != EQUAL && operator != NOT_EQUAL && operator != LIKE) {
            throw new IllegalArgumentException("Unknown operator " + operator);
        }
        valueFilters.addElement(new Object[] { Integer.valueOf(colIdx), Boolean.valueOf(and),
                Integer.valueOf(operator), value });
    }

    /**
     * @param cols the names of the columns to read; the other fields of the rows stay undefined
     */
    public void setProjection(String[] cols) {
        this.projection = cols;
    }

    public String[] getProjection() {
        return projection;
    }

    /**
     * Builds the SQL condition of this filter for a table with the given schema, with a ?
     * placeholder for each value, whose text is appended to args.
     *
     * @return the condition, or null if the filter selects every row
     */
    public String getSelection(TableSchema schema, Vector<String> args) {
        StringBuffer keyCond = new StringBuffer();
        if (key != null || keys != null) {
            keyCond.append(schema.getColName(schema.getKeyIdx()));
            if (keys == null) {
                keyCond.append(" = ?");
                // Values never go into the SQL text, only into args as strings. A Long key 5
                // becomes "5".
                args.addElement(key.toString());
            } else {
                keyCond.append(" IN (");
                for (int i = 0; i < keys.size(); ++i) {
                    keyCond.append(i == 0 ? "?" : ",?");
                    args.addElement(keys.elementAt(i).toString());
                }
                keyCond.append(")");
            }
        }
        String valueCond = null;
        for (Object[] term : valueFilters) {
            int colIdx = ((Integer)term[0]).intValue();
            int operator = ((Integer)term[2]).intValue();
            String op = operator == EQUAL ? " = ?" : (operator == NOT_EQUAL ? " <> ?" : " LIKE ?");
            String cond = "(" + schema.getColName(colIdx) + op + ")";
            // Each argument is appended in the same order as its placeholder: the key arguments
            // first, then the terms.
            args.addElement(term[3].toString());
            if (valueCond == null) {
                valueCond = cond;
            } else {
                // Terms nest from the left, not by SQL precedence. a=1, OR b=2, AND c=3 give "(((a
                // = ?) OR (b = ?)) AND (c = ?))".
                valueCond = "(" + valueCond + (((Boolean)term[1]).booleanValue() ? " AND " : " OR ") + cond + ")";
            }
        }
        // With neither a key selection nor any term, this returns null and every row is selected.
        if (keyCond.length() == 0) {
            return valueCond;
        } else if (valueCond == null) {
            return keyCond.toString();
        } else {
            return "(" + keyCond + ") AND " + valueCond;
        }
    }
}
