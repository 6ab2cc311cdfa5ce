/*
 * A chronological view that lists items by creation_date, newest first, then by name, with no
 * special-value grouping.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.Table;

public class CreationDateOrderedView extends ChronologicalOrderedView {

    public CreationDateOrderedView(Table metadataTable,
            LabelMembership labelMembership) {
        super(metadataTable, labelMembership, new MediaOrderingCriterion("creation_date"));
    }
}
