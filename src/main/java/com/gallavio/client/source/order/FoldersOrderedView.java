package com.gallavio.client.source.order;

import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class FoldersOrderedView {

    private Table table;

    public FoldersOrderedView(Table table) {
        this.table = table;
    }

    /**
     * Returns the folders filtered by parent, search and device and sorted by
     * type and last_update
     */
    public QueryResult getFolders(Folder folder, String searchFilter, Device deviceFilter) throws IOException {
        return getFolders(folder, searchFilter, deviceFilter, true);
    }
    /**
     * Returns the folders filtered by parent, search and device and sorted by
     * type and last_update
     */
    public QueryResult getFolders(Folder folder, String searchFilter, Device deviceFilter, boolean wantSystemFolders) throws IOException {
        StringBuffer selectionSb = new StringBuffer();
        // Actual args, i.e. the things between and "%" for a LIKE query
        Vector<String> selectionArgsV = new Vector<String>();

        // Adding selection criteria for the folder
        if (folder != null) {
            selectionSb.append("parent_id");
            selectionSb.append("=?");
            selectionArgsV.add(String.valueOf(folder.getId()));
        }

        // Adding selection criteria for the search. If null means no search
        // constraint
        if (StringUtil.isNotNullNorEmpty(searchFilter)) {
            // Later conditions add " AND " only when something precedes them, so the selection
            // never starts with it.
            if (selectionSb.length() > 0) {
                // there is already a selection, continue
                selectionSb.append(" AND ");
            }

            selectionSb.append("(").append("name")
                    .append(" LIKE ? )");
            selectionArgsV.add("%" + searchFilter + "%");
        }

        // Adding selection criteria for the deviceName in a safe way
        if ((deviceFilter != null)
                && (StringUtil.isNotNullNorEmpty(deviceFilter.getName()))) {
            if (selectionSb.length() > 0) {
                // there is already a selection, continue
                selectionSb.append(" AND ");
            }

            // The device test and the system folder test are grouped in one pair of parentheses so
            // the OR does not escape the AND with earlier conditions.
            selectionSb.append("(");
            selectionSb.append("(").append("device_name").append("=?)");
            selectionArgsV.add(deviceFilter.getName());

            // System folders are shown as well when requested
            String sysFoldersCondition = "type" + "=" + 1L;
            // The system folder condition uses a literal value, so it adds no selection argument.
            if (wantSystemFolders) {
                // In addition to the device conditions, add system folders condition
                selectionSb.append(" OR (").append(sysFoldersCondition).append(")");
            }
            selectionSb.append(")");
        }

        // Adding sorting criteria
        StringBuffer sortOrderSb = new StringBuffer("");
        // Example result: "type DESC, last_update  DESC".
        sortOrderSb.append("type").append(" DESC, ")
                .append("last_update").append(" ")
                .append(" DESC");

        // adjust the condition array based on what's inside vector
        String selectionArgs[] = new String[selectionArgsV.size()];
        selectionArgsV.copyInto(selectionArgs);

        table.open();

        return table.query(null, null, selectionSb.toString(), selectionArgs,
                null, null, null, sortOrderSb.toString(), null, true);
    }

    /**
     * Lists distinct non-empty device names, grouped by name and sorted ascending.
     */
    public QueryResult getDevices() throws IOException {
        StringBuffer sortOrderSb = new StringBuffer();
        // Adding sorting criteria
        sortOrderSb.append("device_name").append(" ASC");

        table.open();

        return table.query(new String[] { "device_name", "_id" }, null,
                "device_name" + " <> \"\"", null, null,
                "device_name", null, sortOrderSb.toString(),
                null, true);
    }

    public void close() throws IOException {
        table.close();
    }

    public QueryResult getFolders(Folder parentFilter, String searchFilter)
        throws IOException {

        return getFolders(parentFilter, searchFilter, null);
    }

}
