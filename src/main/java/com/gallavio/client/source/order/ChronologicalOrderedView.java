/*
 * Orders media by one date column taken from a MediaOrderingCriterion, newest first, optionally
 * moving rows with a special value to the top or the bottom, and breaks ties by case-insensitive
 * name. Its search matches a substring of the name column.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

public class ChronologicalOrderedView extends BaseOrderedView {

    private MediaOrderingCriterion criterion;

    public ChronologicalOrderedView(Table metadataTable, LabelMembership labelMembership, MediaOrderingCriterion criterion) {
        super(metadataTable, labelMembership);
        this.criterion = criterion;
    }

    @Override
    public String getSortOrder() {
        StringBuffer sortOrder = new StringBuffer();
        // A comparison sorts as 1 or 0, so DESC puts rows where it holds first; with != and value
        // 2, as in LocalFirstThenLastModifiedOrderedView, the result is (upload_content_status !=
        // 2) DESC,last_modified DESC,name COLLATE NOCASE, which places status-2 rows last.
        if (criterion.hasSpecialColumn()) {
            sortOrder.append('(');
            sortOrder.append(criterion.specialColumn);
            if (criterion.specialValueGoesFirst) {
                sortOrder.append(" == ");
            } else {
                sortOrder.append(" != ");
            }
            sortOrder.append(criterion.specialValue);
            sortOrder.append(") DESC,");
        }

        // Adding the order column
        sortOrder.append(criterion.orderColumn).append(" DESC,");
        // Adding the name column to preserve alphabetical order
        sortOrder.append("name").append(" COLLATE NOCASE");
        return sortOrder.toString();
    }

    @Override
    protected SelectionInfo getSearchSelectionInfo(String searchQuery) {
        SelectionInfo si = null;

        if (StringUtil.isNotNullNorEmpty(searchQuery)) {
            StringBuffer sb = new StringBuffer();

            // Adding name column parameter to the selection
            sb.append("name").append(" LIKE ?");

            // Wrapping the query in % makes LIKE match it anywhere in the name, so "cat" matches
            // "Black cat".
            String[] args = new String[1];
            for (int i = 0; i < args.length; i++) {
                args[i] = "%" + searchQuery + "%";
            }

            si = new SelectionInfo(sb.toString(), args);
        }

        // returns null if searchQuery is null or empty
        return si;
    }

    public MediaOrderingCriterion getMediaOrderingCriterion() {
        return criterion;
    }

}
