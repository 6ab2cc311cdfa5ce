package com.gallavio.client.source;

/**
 * An ordered set of item ids, as shown to the user.
 */
public interface MediaSetView {

    /**
     * @return the number of items in the set
     */
    public int getCount();

    /**
     * @return the id of the item at the given position
     */
    public Long getItemAt(int position);
}
