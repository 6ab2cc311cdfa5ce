/*
 * Decides whether a local file may be stored in digital life by first applying the base file
 * checks, then a gate on automatic operations, the source's enabled flag, the bandwidth saver
 * status and the configured maximum item size. The two setters return this so they can be chained
 * after construction. They change fields that allowsItem reads on every later call.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.File;

public class SourceDigitalLifeConstraint extends SourceBaseLocalItemsConstraint implements DigitalLifeConstraint {
    
    private static final String TAG_LOG = SourceDigitalLifeConstraint.class.getSimpleName();
    
    /**
     * When true, every call with userOperation false is rejected; user operations are still
     * evaluated in full.
     */
    private final boolean alwaysDicardNewItems;
    
    /**
     * When true, the bandwidth saver status is never read.
     */
    private boolean ignoreBandwidthSaverStatus = false;
    
    /**
     * Only the oversized-file rejection consults this flag.
     */
    private boolean generateItemIgnoredNotifications = true;

    private BandwidthSaverStatus bandwidthSaverStatus;
    
    /**
     * Creates the object.
     * 
     * @param sourcePlugin the SourcePlugin to verify configuration settings
     * @param bandwidthSaverStatus the bandwidth saver status to check
     * @param alwaysDicardNewItems whether items that are not updated are
     * always discarded
     */
    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin, 
            BandwidthSaverStatus bandwidthSaverStatus, boolean alwaysDicardNewItems) {
        super(sourcePlugin);
        
        this.bandwidthSaverStatus = bandwidthSaverStatus;;
        this.alwaysDicardNewItems = alwaysDicardNewItems;
    }
    
    /**
     * Defaults alwaysDicardNewItems to false, so automatic operations are evaluated like user
     * ones.
     */
    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin, BandwidthSaverStatus status) {
        this(sourcePlugin, status, false);
    }

    public SourceDigitalLifeConstraint setIgnoreBandwidthSaverStatus(boolean ignoreBandwidthSaverStatus) {
        this.ignoreBandwidthSaverStatus = ignoreBandwidthSaverStatus;
        
        return this;
    }    
    
    public SourceDigitalLifeConstraint setGenerateItemIgnoredNotifications(boolean generateItemIgnoredNotifications) {
        this.generateItemIgnoredNotifications = generateItemIgnoredNotifications;
        
        return this;
    }    
    
    @Override
    public boolean allowsItem(File item, boolean userOperation) {
        
        boolean result = false;
        
        if (super.allowsItem(item, userOperation)) {
            // With alwaysDicardNewItems true and userOperation false the result stays false
            // without reading the plugin configuration.
            if (userOperation || !alwaysDicardNewItems) {
                if (!getSourcePlugin().getConfig().getEnabled()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "File not allowed as the source is disabled: " + item.getPath());
                    }
                    
                } else if (!ignoreBandwidthSaverStatus &&
                        bandwidthSaverStatus.getBandwidthSaverStatus() == 2) {

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "File not allowed due to bandwidth saver: " + item.getPath());
                    }

                } else {
                    long maxItemSize;

                    maxItemSize = getSourcePlugin().getConfig().getMaxItemSize();

                    // A limit of zero or below disables the size check: with a limit of 1000, a
                    // 1500-byte file is rejected, while with a limit of 0 any size passes.
                    if (maxItemSize > 0 && item.length() > maxItemSize) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "File not allowed as exceeds max item "
                                    + " size: " + item.getPath() + " fileSize=" + item.length()
                                    + " maxItemSize=" + maxItemSize);
                        }

                        // Only this rejection can produce a notification; every other rejection in
                        // this method is only logged.
                        if (generateItemIgnoredNotifications) {
                            getSourcePlugin().generateItemIgnoredNotification(item, 0);
                        }
                    } else {
                        result = true;
                    }
                }
            }
        }
        
        return result;
    }    
}
