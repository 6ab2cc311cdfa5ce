package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of the source plugins of the application, plus the folders plugin they share. The
 * plugins are added first and initialized once the Controller exists, since the Controller is
 * built with this manager and the plugins need both.
 */
public class SourcePluginManager {

    private static final String TAG_LOG = SourcePluginManager.class.getSimpleName();

    private final Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
    private FoldersPlugin foldersPlugin;

    /**
     * Registers a plugin. It becomes usable after {@link #initSources(Controller)}.
     */
    public void addSource(SourcePlugin plugin) {
        sources.addElement(plugin);
    }

    /**
     * Creates the folders plugin, which the media plugins use while they initialize, then
     * initializes every registered plugin in registration order. A plugin whose initialization
     * fails is logged and removed.
     */
    public void initSources(Controller controller) {
        // Created before any plugin init, since the media plugins use it during theirs.
        foldersPlugin = new FoldersPlugin(controller);
        // Iterates a copy because a failing plugin is removed from sources inside the loop.
        Vector<SourcePlugin> plugins = new Vector<SourcePlugin>(sources);
        for (SourcePlugin plugin : plugins) {
            try {
                plugin.init(controller);
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Cannot initialize source " + plugin.getTag() + ", removing it", t);
                sources.removeElement(plugin);
            }
        }
    }

    public Enumeration<SourcePlugin> getRegisteredSources() {
        // A copy, so a caller enumerating it is not affected by later additions or removals.
        return new Vector<SourcePlugin>(sources).elements();
    }

    /**
     * @return the registered plugins having a sync source
     */
    public Enumeration<SourcePlugin> getWorkingSources() {
        Vector<SourcePlugin> res = new Vector<SourcePlugin>();
        for (SourcePlugin plugin : new Vector<SourcePlugin>(sources)) {
            if (plugin.isWorking()) {
                res.addElement(plugin);
            }
        }
        return res.elements();
    }

    /**
     * @return the working plugins the user has enabled
     */
    public Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
        Vector<SourcePlugin> res = new Vector<SourcePlugin>();
        for (SourcePlugin plugin : new Vector<SourcePlugin>(sources)) {
            if (plugin.isWorking() && plugin.getConfig().getEnabled()) {
                res.addElement(plugin);
            }
        }
        return res.elements();
    }

    /**
     * @return the plugin with the given id, or null if none is registered
     */
    public SourcePlugin getSource(int id) {
        for (SourcePlugin plugin : new Vector<SourcePlugin>(sources)) {
            // The first match wins if two plugins share an id.
            if (plugin.getId() == id) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isSourceAvailable(int id) {
        return getSource(id) != null;
    }

    public FoldersPlugin getFoldersSource() {
        return foldersPlugin;
    }
}
