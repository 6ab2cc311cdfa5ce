package com.gallavio.client.source;

import java.util.Vector;

/**
 * A {@link MediaSetView} over a vector of item ids, kept in the vector's order.
 */
public class VectorMediaSetView implements MediaSetView {

    private Vector<Long> items;

    public VectorMediaSetView(Vector<Long> items) {
        // The vector is kept, not copied, so later changes to it show in the view.
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Long getItemAt(int position) {
        return items.elementAt(position);
    }
}
