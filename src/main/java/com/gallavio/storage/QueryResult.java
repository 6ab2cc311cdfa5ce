package com.gallavio.storage;

/**
 * The rows a query found, read one at a time. It must be closed when no longer needed.
 */
public interface QueryResult {

    public boolean hasMoreElements();

    public Tuple nextElement();

    /**
     * @return the total number of rows in the result
     */
    public int getCount();

    /**
     * Needed even when not every row was read.
     */
    public void close();
}
