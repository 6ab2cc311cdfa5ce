package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A label filter set which defines the set of items that are somehow associated 
 * with a label.
 */
public class LabelFilter {
    
    private static final String TAG_LOG = LabelFilter.class.getSimpleName();
    /** A set of itemIds which define the LabelFilter. */
    private Set<Long> itemIds = new HashSet<Long>();
    
    /**
     * Creates a new LabelFilter with a set of item id consisting of 
     * of all the items that have been associated with the specified 
     * label.
     * 
     * @param label the Label for which the LabelFilter has to be created
     * @param lm the LabelMembership in which the list of items can be retrieved.
     */
    public LabelFilter(Label label, LabelMembership lm) {
        SQLTable labelMembershipTable = (SQLTable)lm.getTable();
        String tables = lm.getJoinedLabelMembershipAndMetadata();
        
        // In order to perform label membership queries we need to work on the 
        // metadata table. This is another table which might not be accessible 
        // by this class since we do not know which SourcePlugin has generated
        // the labels. In order to perform joins between metadata and labelmembership
        // we attach the metadata to the label membership.
        SQLTable metadataTable = lm.getMetadataTable();

        QueryResult ids = null;
        try {
            // Open the tables needed for the attach operations
            labelMembershipTable.open();
            metadataTable.open();
            // Attach the metadata table to the labelMembershipTable
            labelMembershipTable.execSQL("ATTACH \"" + metadataTable.getDbPath() + "\" AS attached_metadata;");

            ids = labelMembershipTable.query(new String[] {"item_id"}, null,
                                             "label_id = ?",
                                             new String[]{String.valueOf(label.getId())},
                                             tables, null, null, null, null, true);
            if(ids != null) {
                while (ids.hasMoreElements()) {
                    Tuple tupleWithLabel = ids.nextElement();
                    itemIds.add(tupleWithLabel.getLongField(0));
                }                
            }
            labelMembershipTable.execSQL("DETACH attached_metadata;");
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot query the membership table", ioe);
        } finally {
            try {
                metadataTable.close();
            } catch (Exception ignore) {
            }
            try {
                labelMembershipTable.close();
            } catch (Exception ignore) {
            }
            if (ids != null) {
                ids.close();
            }
        }        
    }
    
    public long getItemNumber() {
        return itemIds.size();
    }
}
