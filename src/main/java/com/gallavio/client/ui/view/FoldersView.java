package com.gallavio.client.ui.view;

/**
 * Interface implemented by the views containing folders.
 */
public interface FoldersView {

    /**
     * Notify the view that the data was updated.
     *
     */
    public void dataChanged();
}
