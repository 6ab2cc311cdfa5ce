package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;

/**
 * A structured storage keeping the labels known to the client. A label is shared by every source;
 * the items of each source that belong to it are kept in that source's {@link LabelMembership}.
 */
public class Labels {

    public static final String LABEL_ID = "_id";
    public static final String LABEL_GUID = "guid";
    public static final String LABEL_NAME = "name";
    public static final String LABEL_DIRTY = "dirty";
    public static final String LABEL_SYNCHRONIZED = "synchronized";
    public static final String LABEL_DELETED = "deleted";

    /**
     * COL_NAMES and COL_TYPES are parallel: the type at each index belongs to the column name at
     * the same index, so both must change together.
     */
    private static final String[] COL_NAMES = {LABEL_ID,
                                               LABEL_GUID,
                                               LABEL_NAME,
                                               LABEL_DIRTY,
                                               LABEL_SYNCHRONIZED,
                                               LABEL_DELETED};

    private static final int[] COL_TYPES = {1,
                                            0,
                                            0,
                                            1,
                                            1,
                                            1};

    private Table table;

    /**
     * The key is column 0 (_id), generated on insert.
     */
    public Labels() {
        table = PlatformFactory.createTable("labels", COL_NAMES, COL_TYPES, 0, true);
    }

    public Table getTable() {
        return table;
    }

    /**
     * Returns the tables clause joining the labels table with the labels that have at least one
     * non deleted item of the given source. The source's membership and metadata tables must be
     * attached to the labels table as "attached_membership" and "attached_metadata". Only the
     * label columns are visible to the selection and projection.
     */
    public String getJoinedLabelMembershipAndMetadata(SourcePlugin source) {
        String labels = table.getName();
        String membership = source.getLabelMembership().getTable().getName();
        String metadata = source.getMetadataTable().getName();
        StringBuffer sb = new StringBuffer();
        // An inner join: a label with no non-deleted item of this source is left out, and so is a
        // membership row whose item has no metadata row. The table names are read from the live
        // tables, so only the attachment aliases are fixed here.
        sb.append(labels).append(" JOIN (SELECT m.label_id AS label_id FROM attached_membership.")
          .append(membership).append(" AS m JOIN attached_metadata.").append(metadata)
          .append(" AS md ON m.item_id = md.id WHERE md.deleted = 0) AS membership ON ")
          .append(labels).append("._id = membership.label_id");
        return sb.toString();
    }
}
