package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Interface used to provide custom binding between data and a FolderView
 * when using a {@link FolderViewAdapter}.
 */
public interface FolderViewBinder {


    /**
     * Bind the data available in item with the specified folder view.
     *
     * @param folderView the folder view to bind with the data. Must be not null
     *
     * @param item the data source associated to the view. Must be not null
     *
     */
    public void bindFolderView(FolderView folderView, Tuple item);
}
