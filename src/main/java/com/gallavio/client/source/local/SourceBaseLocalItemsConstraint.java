/*
 * Decides whether a local file may be handled by a source plugin by running a chain of checks in a
 * fixed order, logging at INFO the first reason a file fails; only a file that passes every check
 * yields true. Subclasses call allowsItem through super before adding their own rules, and read
 * the plugin through getSourcePlugin.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

public class SourceBaseLocalItemsConstraint implements LocalItemsConstraint 
{
    private static final String TAG_LOG = SourceBaseLocalItemsConstraint.class.getSimpleName();
    
    private SourcePlugin sourcePlugin;
    
    public SourceBaseLocalItemsConstraint(SourcePlugin sourcePlugin) 
    {
        this.sourcePlugin = sourcePlugin;
    }

    public SourcePlugin getSourcePlugin() 
    {
        return sourcePlugin;
    }

    @Override
    public boolean allowsItem(File item, boolean userOperation)
    {
        boolean result = false;
        
        // Existence is tested first because File.isDirectory and length give no useful answer for
        // a missing file: length would report 0 and the file would be judged as empty.
        if (!item.exists()) {
            // Ignore non-existent files (this should be a programming error)
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "File doesn't exist: " + item.getPath());
            }

        } else if (item.getName().startsWith("~")) {
            // Ignore temporary files
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Temporary file not allowed: " + item.getPath());
            }

        } else if (item.isHidden() || item.getName().startsWith(".")) {
            // Ignore hidden files
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Hidden file not allowed: " + item.getPath());
            }

        } else if (item.isDirectory()) {
            // Ignore folders
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Directory not allowed: " + item.getPath());
            }
            
        } else if (item.length() < 0) {
            // Ignore files with an invalid size
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "File with invalid size not allowed: " + item.getPath());
            }
        
        } else if (item.length() == 0 && !sourcePlugin.supportsEmptyItems()) {
            // Zero-bytes files not allowed
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Empty file not allowed: " + item.getPath());
            }
        } else {
            result = true;
        }
        
        return result;
    }    
}
