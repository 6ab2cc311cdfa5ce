/*
 * Static accessors forward to one IPlatformEnvironment. It is created lazily by reflection from a
 * fixed class name the first time any accessor runs, and it is reused after that.
 */
package com.gallavio.platform;

/**
 * Util class that will load an implementation of IPlatformEnvironment and will wrap it
 */
public class PlatformEnvironment { 
    
    private static final String IMPL_CLASS_NAME = "com.gallavio.platform.PlatformEnvironmentImpl";

    public static String getDbName() {
        return getInstance().getDbName();
    }
    
    public static boolean isGlobalAutoSyncEnabled() {
        return getInstance().isGlobalAutoSyncEnabled();
    }
        
    private static IPlatformEnvironment instance;
    
    public static IPlatformEnvironment getInstance() {
        // If createInstance throws, nothing is cached, so the next call tries again.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Any failure is rethrown as IllegalStateException: a missing class, a class that is not an
     * IPlatformEnvironment, or a constructor error. The object is not initialized here, so
     * PlatformEnvironmentImpl.getDbName throws until init is called on it.
     */
    private static IPlatformEnvironment createInstance() {
        try {
            return (IPlatformEnvironment) Class.forName(IMPL_CLASS_NAME).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find " + IMPL_CLASS_NAME + " class");
        }
    }
    
}
