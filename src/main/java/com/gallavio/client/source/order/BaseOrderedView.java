/*
 * Builds and runs the SQL queries that list media items from a metadata table, leaving the sort
 * order and the text-search clause to subclasses. Each query starts from a WHERE clause made by
 * getSelectionInfo, which joins optional folder and search conditions to a final condition that
 * excludes deleted rows. getRawItems can also restrict results to one label by attaching the
 * membership database and adding a label_id condition. The metadata table is opened on each query
 * and is closed only by close().
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

public abstract class BaseOrderedView implements MediaOrderedView {

    /**
     * Cast once in the constructor, so the Table passed in must be an SQLTable or construction
     * fails with a ClassCastException.
     */
    private SQLTable metadataTable;
    private LabelMembership labelMembership;

    public BaseOrderedView(Table metadataTable, LabelMembership labelMembership){
        this.metadataTable = (SQLTable) metadataTable;
        this.labelMembership = labelMembership;
     }

    // Interface implementation methods

    public QueryResult getItems() throws IOException {
        // Passes nulls for projection, mapping and limit.
        return getItems(null, null, null);
    }

    public QueryResult getItems(String[] projection, Map<String, String> projectionColumnsMapping, String limit) throws IOException {
        // With no folder and no search, the selection is just deleted=? with the single argument
        // "0".
        SelectionInfo si = getSelectionInfo(null, null);

        // then retrieve sorting criteria
        String sortOrder = getSortOrder();

        metadataTable.open();
        return metadataTable.query(projection, projectionColumnsMapping,
                                   si.selection, si.selectionArgs,
                                   null, null, null, sortOrder, limit, true);
    }

    public Object getRawItems(String[] projection, Map<String, String> projectionColumnsMapping, String limit, Label label, Folder folder, String searchFilter) throws IOException {
        SelectionInfo si = getSelectionInfo(folder, searchFilter);

        // then retrieve sorting criteria
        String sortOrder = getSortOrder();
        Object cursor = null;
        if (label != null) {
            SQLTable membership = (SQLTable) labelMembership.getTable();
            String tables = labelMembership.getJoinedMetadataAndLabelMembership();

            membership.open();
            metadataTable.open();

            // Drops any attachment left from an earlier label query; a failure, such as nothing
            // being attached yet, is ignored so the ATTACH below can still run.
            try {
                metadataTable.execSQL("DETACH attached_membership;");
            } catch (Exception e) {
                // Let's continue
            }

            // Attaches the membership database under the alias attached_membership so its tables
            // can be used in queries on the metadata connection.
            metadataTable.execSQL( "ATTACH \"" + membership.getDbPath() + "\" AS attached_membership;");

            // Adding to the selection criteria the label constraint
            String oldSelection = si.selection;
            String[] oldSelectionArgs = si.selectionArgs;

            // The selection from getSelectionInfo always ends in deleted=?, so appending an AND
            // clause gives valid SQL; with folder 7 and label 3 it becomes (parent_folder_id=?)
            // AND deleted=? AND (membership.label_id=?) with arguments 7, 0, 3.
            StringBuffer sb = new StringBuffer();
            sb.append(oldSelection);
            sb.append(" AND (");
            sb.append("membership").append(".");
            sb.append("label_id");
            sb.append("=?");
            sb.append(")");
            String newSelection = sb.toString();

            String [] newSelectionArgs = new String[oldSelectionArgs.length + 1];
            for(int i=0; i < oldSelectionArgs.length; i++) {
                newSelectionArgs[i] = oldSelectionArgs[i];
            }
            // The label id goes last because its placeholder is the last one in newSelection.
            newSelectionArgs[newSelectionArgs.length - 1] = String.valueOf(label.getId());

            cursor = metadataTable.rawQuery(projection, projectionColumnsMapping,
                         newSelection, newSelectionArgs,
                         tables, null, null, sortOrder, limit,
                         true);

            // Only the membership table is closed here; the metadata table stays open until
            // close().
            membership.close();
        } else {
            metadataTable.open();
            cursor = metadataTable.rawQuery(projection, projectionColumnsMapping,
                                       si.selection, si.selectionArgs,
                                       null, null, null, sortOrder, limit,
                                       true);
        }
        return cursor;
    }

    /**
     * Returns a SelectionInfo consisting of the String and the array of arguments
     */
    protected SelectionInfo getSelectionInfo(Folder folder, String searchFilter) {
        // First we build the selection string and array of arguments
        StringBuffer selectionSb = new StringBuffer();
        // Actual args, i.e. the things between and "%" for a LIKE query
        Vector<String> selectionArgsV = new Vector<String>();

        // Adding selection criteria for the folder. If null means no folder constraint
        if (folder != null) {
            // Every optional clause ends with " AND " because the not-deleted clause is always
            // appended last, so the string never ends with a dangling AND.
            selectionSb.append("(");
            selectionSb.append("parent_folder_id");
            selectionSb.append("=?");
            selectionSb.append(") AND ");
            selectionArgsV.add(String.valueOf(folder.getId()));
        }

        // Adding selection criteria for the search. If null means no search constraint
        if (searchFilter != null) {
            // A subclass may return null, for example for an empty query, and then no search
            // clause or arguments are added.
            SelectionInfo searchSelectionInfo = getSearchSelectionInfo(searchFilter);
            if(searchSelectionInfo != null) {
                selectionSb.append("(");
                selectionSb.append(searchSelectionInfo.selection);
                selectionSb.append(") AND ");

                for(String s : searchSelectionInfo.selectionArgs) {
                    selectionArgsV.add(s);
                }
            }
        }

        // Example: folder 7 and search "cat" in a chronological view give (parent_folder_id=?) AND
        // (name LIKE ?) AND deleted=? with arguments 7, %cat%, 0, so the arguments follow the
        // placeholder order.
        selectionSb.append("deleted").append("=?");
        selectionArgsV.add("0");
        // Transform the selectionArgs vector in a string array
        String[] selectionArgs = new String[selectionArgsV.size()];
        selectionArgsV.copyInto(selectionArgs);

        return new SelectionInfo(selectionSb.toString(), selectionArgs);
    }

    public void close() throws IOException {
        metadataTable.close();
    }

    // Abstract methods

    /**
     * Returns the sql string used to define the natural sort order for this
     * browser
     */
    public abstract String getSortOrder();

    /**
     * Returns the search condition and its arguments, or null to add no search clause; the
     * arguments must follow the order of the ? placeholders.
     */
    protected abstract SelectionInfo getSearchSelectionInfo(String searchQuery);

    // Helper class
    protected class SelectionInfo {
        /**
         * Read directly by BaseOrderedView; subclasses in other files only construct instances.
         */
        private String selection;
        private String []selectionArgs;

        public SelectionInfo(String selection, String []selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }
}
