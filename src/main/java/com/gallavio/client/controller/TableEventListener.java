package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;

/**
 * Receives the changes of a table, as forwarded by the table event handlers.
 */
public interface TableEventListener {

    public void itemAdded(Tuple item);

    public void itemUpdated(Tuple item);

    /**
     * A removed item is given by its id alone.
     */
    public void itemRemoved(Long id);

    public void tableReset();
}
