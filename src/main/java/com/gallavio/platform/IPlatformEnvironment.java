package com.gallavio.platform;

/**
 * Interface for wrapping platform related operations, that may be used from other modules
 */
public interface IPlatformEnvironment {
    /**
     * Implemented by PlatformEnvironmentImpl, which PlatformEnvironment loads by class name.
     */
    public String getDbName();
    public boolean isGlobalAutoSyncEnabled();
}
