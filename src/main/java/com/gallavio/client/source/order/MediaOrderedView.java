package com.gallavio.client.source.order;

import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryResult;

import java.io.IOException;
import java.util.Map;

/**
 * A sorted, filtered view over media metadata; callers must call close() when done.
 */
public interface MediaOrderedView {

    /**
     * Returns the items that are not deleted, in the sort order of this view
     */
    public QueryResult getItems() throws IOException;


    /**
     * Returns the items that are not deleted, in the sort order of this view
     */
    public QueryResult getItems(String[] projection, Map<String, String> projectionColumnsMapping, String limit) throws IOException;

    /**
     * Returns the items filtered by label or folder or search and sorted by
     * date or name
     *
     * @param projection
     *            the table projection, i.e. what columns to return in the
     *            result
     * @param limit
     *            how to limit the result set
     * @param label
     *            filter for label
     * @param folder
     *            filter for folder
     * @param searchFilter
     *            filter for names
     */
    public Object getRawItems(String[] projection, Map<String, String> projectionColumnsMapping, String limit,
            Label label, Folder folder, String searchFilter)
            throws IOException;

    /**
     * The media ordering criterion
     * @return the criterion, or null if this view has none
     */
    public MediaOrderingCriterion getMediaOrderingCriterion();

    /**
     * Release the resources related to this view.
     */
    public void close() throws IOException;

}
