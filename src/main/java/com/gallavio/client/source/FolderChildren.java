package com.gallavio.client.source;

import com.gallavio.storage.Table;

/**
 * Describes where the children of folders are stored, so that their parent references can be
 * resolved.
 */
public interface FolderChildren {

    /**
     * Returns a table where children to resolve are reachable (e.g. the media table)
     * @return the table of the children to resolve
     */
    Table getChildrenTable();

    /**
     * Returns the name of the column with the parent id
     * @return the name of the parent id column
     */
    String getParentFolderIdColumn();

    /**
     * Returns the name of the column with the parent guid
     * @return the name of the parent guid column
     */
    String getGuidColumn();

    /**
     * Returns the name of the column with the children id
     * @return the name of the children id column
     */
    String getChildIdColumn();

}
