/*
 * A chronological view sorted by last_modified, newest first, in which rows whose
 * upload_content_status equals 2 come after all the others.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.Table;

public class LocalFirstThenLastModifiedOrderedView extends ChronologicalOrderedView {

    /**
     * One instance is shared by every view, which is workable because all the criterion's fields
     * are final.
     */
    private static final MediaOrderingCriterion LOCAL_FIRST_THEN_LAST_MODIFIED =
        new MediaOrderingCriterion("last_modified",
                "upload_content_status",
                2L,
                    /* local first = */ false);

    public LocalFirstThenLastModifiedOrderedView(Table metadataTable, LabelMembership labelMembership) {
        super(metadataTable, labelMembership, LOCAL_FIRST_THEN_LAST_MODIFIED);
    }

}
