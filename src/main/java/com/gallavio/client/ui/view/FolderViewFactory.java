package com.gallavio.client.ui.view;

/**
 * Interface used to create a FolderView.
 */
public interface FolderViewFactory {

    /**
     * Generate a FolderView.
     */
    public FolderView createFolderView();
}
