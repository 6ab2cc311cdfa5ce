package com.gallavio.client.source.local;

import java.io.File;

/**
 * Interface for classes implementing constraints on local items
 */
public interface LocalItemsConstraint {

    /**
     * Method implemented by classes which implements a constraint for an item.
     *
     * @param file the file which needs to be checked
     * @param updated is true if this item represents an update operation
     * @return true if the item is allowed to be synced
     */
    boolean allowsItem(File file, boolean updated);
}
