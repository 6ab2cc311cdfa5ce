/*
 * A chronological view that lists items by modification_date, newest first, then by name, with no
 * special-value grouping.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.Table;

public class ModificationDateOrderedView extends ChronologicalOrderedView {

    public ModificationDateOrderedView(Table metadataTable,
            LabelMembership labelMembership) {
        super(metadataTable, labelMembership, new MediaOrderingCriterion("modification_date"));
    }
}
