package com.gallavio.client.source;

/**
 * Interface to manage external apps.
 */
public interface ExternalAppManager {
    /**
     * Launches an external application. At launch time, a
     * set of parameters are provided that can be used by the external application
     * to provide more information about the task to perform.
     * @param plugin the source plugin that is launching the application
     * @param params an array containing the list of parameters. This is source type and application specific.
     * @throws java.lang.Exception
     */
    public void launch(SourcePlugin plugin, Object[] params) throws Exception;
}
