package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;

/**
 * The table relating the items of one source to the labels: each row says that the item item_id
 * of the source metadata belongs to the label label_id of the {@link Labels} table.
 */
public class LabelMembership {

    public static final String MEMBERSHIP_ID = "_id";
    public static final String MEMBERSHIP_LABEL_ID = "label_id";
    public static final String MEMBERSHIP_ITEM_ID = "item_id";
    public static final String MEMBERSHIP_DIRTY = "dirty";
    public static final String MEMBERSHIP_SYNCHRONIZED = "synchronized";
    public static final String MEMBERSHIP_DELETED = "deleted";

    private static final String[] COL_NAMES = {MEMBERSHIP_ID,
                                               MEMBERSHIP_LABEL_ID,
                                               MEMBERSHIP_ITEM_ID,
                                               MEMBERSHIP_DIRTY,
                                               MEMBERSHIP_SYNCHRONIZED,
                                               MEMBERSHIP_DELETED};

    /**
     * Each entry gives the type of the column at the same index in COL_NAMES, so both arrays must
     * keep the same length and order.
     */
    private static final int[] COL_TYPES = {1, 1, 1, 1, 1, 1};

    private final SourcePlugin sourcePlugin;
    private final Table table;

    public LabelMembership(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        // The table name is derived from the source tag, so each tag gets its own table; for the
        // tag "picture" it is "picture_label_membership".
        table = PlatformFactory.createTable(sourcePlugin.getTag() + "_label_membership",
                                            COL_NAMES, COL_TYPES, 0, true);
    }

    public Table getTable() {
        return table;
    }

    /**
     * The metadata table of the source whose items are in this membership.
     */
    public SQLTable getMetadataTable() {
        // The cast throws a ClassCastException if the plugin keeps its metadata in a table that is
        // not an SQLTable.
        return (SQLTable)sourcePlugin.getMetadataTable();
    }

    /**
     * Returns the tables clause joining this membership table with the non deleted items of the
     * source metadata, attached to it as "attached_metadata". Only the membership columns are
     * visible to the selection and projection.
     */
    public String getJoinedLabelMembershipAndMetadata() {
        // Usable only on a connection where the metadata database is attached as
        // "attached_metadata"; memberships of deleted items drop out of the join.
        String membership = table.getName();
        StringBuffer sb = new StringBuffer();
        sb.append(membership).append(" JOIN (SELECT id FROM attached_metadata.")
          .append(getMetadataTable().getName())
          .append(" WHERE deleted = 0) AS metadata ON ")
          .append(membership).append(".item_id = metadata.id");
        return sb.toString();
    }

    /**
     * Returns the tables clause joining the source metadata with this membership table, attached
     * to it as "attached_membership". The membership is visible as "membership" with only its
     * item_id and label_id columns, so the metadata columns stay unambiguous.
     */
    public String getJoinedMetadataAndLabelMembership() {
        // Needs the membership database attached as "attached_membership". Unlike the clause
        // above, this one applies no deleted filter to the metadata rows.
        String metadata = getMetadataTable().getName();
        StringBuffer sb = new StringBuffer();
        sb.append(metadata).append(" JOIN (SELECT item_id, label_id FROM attached_membership.")
          .append(table.getName()).append(") AS membership ON ")
          .append(metadata).append(".id = membership.item_id");
        return sb.toString();
    }
}
