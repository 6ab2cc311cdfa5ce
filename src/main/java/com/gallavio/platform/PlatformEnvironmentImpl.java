/*
 * Android implementation that keeps an application Context and a database name supplied by init.
 * It reports global auto-sync as on only when both the master sync switch and the background data
 * setting are enabled. The getters throw IllegalStateException until init has stored non-null
 * values, so init must come first.
 */
package com.gallavio.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * IPlatformEnvironment implementor
 */
public class PlatformEnvironmentImpl implements IPlatformEnvironment {
    
    private Context   appContext;
    private String    dbName;
    
    /**
     * Passing null for either argument leaves the matching getter throwing.
     */
    public void init(Context appContext, String dbName) {
        this.appContext  = appContext;
        this.dbName      = dbName;
    }
    
    /**
     * Get the application context.
     */
    public Context getAppContext() {
        if (appContext != null) {
            return appContext;
        } else {
            throw new IllegalStateException("Context is null" + 
                    ". Make sure the init method is called first");
        }
    }
    
    /**
     * Get the db name
     */
    public String getDbName() {
        if (dbName != null) {
            return dbName;
        } else {
            throw new IllegalStateException("dbName is null" + 
                    ". Make sure the init method is called first");
        }
    }
    
    
    /**
     * Both settings are read before they are combined, and the connectivity read goes through
     * getAppContext. So this throws before init even when master sync is off.
     */
    public boolean isGlobalAutoSyncEnabled() {
        // check master autosync setting
        boolean autoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        
        // check background data setting
        ConnectivityManager cm = (ConnectivityManager)getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean backgroundDataEnabled = cm.getBackgroundDataSetting();

        return autoSyncEnabled && backgroundDataEnabled;
    }
    
}
