package com.gallavio.storage;

/**
 * Told by a Table about each change made through it. Called on the thread that changed the
 * table, after the change is stored.
 */
public interface TableObserver {

    public void tupleInserted(Tuple tuple);

    /**
     * @param tuple the row as passed to update, so only its changed fields may be defined
     */
    public void tupleUpdated(Tuple tuple);

    /**
     * Only the key is passed, since the row is already deleted when this is called.
     */
    public void tupleDeleted(Object key);

    public void tableReset();

    public void tableDropped();
}
