package com.gallavio.client.ui.view;

/**
 * Single click listener
 */
public interface OnClickListener {
    /**
     * Called once for each single click on the view it is registered on.
     */
    public void onClick();
}
