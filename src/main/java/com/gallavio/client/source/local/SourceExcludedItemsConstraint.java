/*
 * Allows a file onto the excluded items list only when the plugin supports excluded items, then
 * applies the base file checks unchanged.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;

import java.io.File;

public class SourceExcludedItemsConstraint extends SourceBaseLocalItemsConstraint  
    implements ExcludedItemsConstraint {
        
    public SourceExcludedItemsConstraint(SourcePlugin sourcePlugin) {
        super(sourcePlugin);
    }    
    
    @Override
    public boolean allowsItem(File item, boolean userOperation) {
        
        // Checked before the base rules, so unsupported plugins reject without touching the file.
        if (!(getSourcePlugin().supportsExcludedItems())) {
            // Excluded items not supported: no file is allowed as excluded item
            return false;
        }
        
        return super.allowsItem(item, userOperation);

    }
}
