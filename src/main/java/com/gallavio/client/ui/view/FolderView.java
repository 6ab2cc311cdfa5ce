package com.gallavio.client.ui.view;

import com.gallavio.client.source.Folder;

/**
 * Interface for all views displaying an folder as part of a list.
 */
public interface FolderView {

    /**
     * Set the enabled state of a view
     */
    public void setViewEnabled(boolean enabled);

    /**
     * Folder currently bound to this view, as set by setFolder.
     */
    public Folder getFolder();

    /**
     * Binds a folder to this view, replacing any earlier one.
     */
    public void setFolder(Folder folder);

    /**
     * Set the click listener to detect user interaction on the view.
     * @param onClickListener
     */
    public void setOnClickListener(OnClickListener onClickListener);
}
