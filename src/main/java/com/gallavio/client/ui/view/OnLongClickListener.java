package com.gallavio.client.ui.view;

/**
 * Long Click Listener
 */
public interface OnLongClickListener {
    /**
     * Called on a long click, separately from the OnClickListener callback.
     */
    public void onLongClick();
}
