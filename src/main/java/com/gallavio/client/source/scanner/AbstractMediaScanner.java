package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class that implements the logic to scan the media files on the device.
 *
 */
public abstract class AbstractMediaScanner {

    private static final String TAG_LOG = AbstractMediaScanner.class.getSimpleName();

    /**
     * The sync source to which this engine is associated
     */
    protected GallavioMediaSyncSource mediaSyncSource = null;

    /**
     * The handler for local operations coming from the scan
     */
    protected LocalOperationsHandler localOperationsHandler = null;

    protected SourcePlugin sourcePlugin;
    protected Controller controller;

    /**
     * Directories to be skipped by the scanner, each with its excluded file extensions.
     */
    private final Hashtable<String, Vector<String>> excludedDirectories = new Hashtable<String, Vector<String>>();

    /**
     * Creates a new scanner instance
     * @param sourcePlugin the source plugin whose sync source is scanned
     * @param localOperationsHandler the handler for local operations
     * @param controller the controller
     */
    public AbstractMediaScanner(SourcePlugin sourcePlugin,
            LocalOperationsHandler localOperationsHandler,
            Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.localOperationsHandler = localOperationsHandler;
        this.mediaSyncSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        this.controller = controller;
    }

    /**
     * Scan for files to be transferred
     * Template method. Call first fillExludedDirectories() and then scanFiles implementation.
     * at the end always call clearExcludedDirectories() (inside finally block).
     * 
     * @return true if the scan was successfull, false otherwise
     */
    public final boolean scan() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scan");
        }
        // Exclusions are rebuilt on every scan because other sources' monitored directories and
        // extensions may change between scans.
        fillExcludedDirectories();
        try {
            // The finally block empties the exclusion table even when the scan throws, so stale
            // exclusions never leak into a later scan.
            return scanFilesInternal();
        } finally {
            clearExcludedDirectories();
        }
    }

    /**
     * Actual implementation for file scanning. Called inside template method.
     * @return true if the scan was successfull, false otherwise
     */
    protected abstract boolean scanFilesInternal();

    /**
     * Handles a local file: unless it is discarded, it is passed to the
     * local operations handler as an addition or update.
     *
     * @param file a media file.
     */
    public void handleLocalFile(File file) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Handling local file: " + file.getPath());
        }
        //
        // If the file is not supported or its parent directory is excluded,
        // discard it.
        //
        if (isFileToBeDiscarded(file)) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "File discarded: " + file.getPath());
            }
        } else {
            localOperationsHandler.handleAddOrUpdateOperation(file);
        }
    }
    
    /**
     * A file is discarded when its extension is unsupported, or when its parent directory is
     * excluded and the name ends with one of that directory's excluded extensions. An excluded
     * directory with an empty extension list discards every supported file. The comparison is
     * case-insensitive, so "/sdcard/DCIM" matches "/sdcard/dcim".
     */
    protected boolean isFileToBeDiscarded(File file) {
        //
        // Consider only supported files
        //
        if (!isFileSupported(file)) {
            return true;
        }
        Enumeration<String> excludedDirs = excludedDirectories.keys();
        while (excludedDirs.hasMoreElements()) {
            String excludedDir = excludedDirs.nextElement();
            // getParent() returns null for a file with no parent path, so such a file would throw
            // here once any directory is excluded.
            if (file.getParent().equalsIgnoreCase(excludedDir)) {
                //
                // The parent item is an excluded directory: the file is
                // discarded only if it has one of the excluded extensions.
                //
                Vector<String> excludedExtensions = excludedDirectories.get(excludedDir);
                if (excludedExtensions == null || excludedExtensions.isEmpty()) {
                    return true;
                }
                for (String excludedExtension : excludedExtensions) {
                    if (file.getName().toLowerCase()
                            .endsWith(excludedExtension.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    protected boolean isFileSupported(File file) {
        return mediaSyncSource.isSupportedExtension(file.getName());
    }

    /**
     * Add to the excluded directory the directories that are managed by other
     * sources or that have not the file extensions supported by the current source.
     */
    private void fillExcludedDirectories() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "fillExcludedDirectories");
        }

        // Clearing first ensures the table reflects only the current set of working sources.
        clearExcludedDirectories();

        // Get the monitored directories.
        Vector selfMonitoredDirectories = ((GallavioMediaSyncSource) sourcePlugin
                .getSyncSource()).getMonitoredDirectories();

        // Get the supported item extensions for the current source.
        String[] supportedExtensions = ((GallavioMediaSyncSource) sourcePlugin
                .getSyncSource()).getSupportedExtensions();

        // Collect the excluded directories of every other working media source.
        Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getWorkingSources();
        while (sourcesEnum.hasMoreElements()) {
            SourcePlugin aSourcePlugin = sourcesEnum.nextElement();
            // Source ids are compared with != on the returned values, which compares values only
            // if getId() returns a primitive.
            if (aSourcePlugin.isMedia() && aSourcePlugin.getId() != sourcePlugin.getId()) {
                fillExcludedDirectoriesForOtherSource(aSourcePlugin, selfMonitoredDirectories,
                        supportedExtensions);
            }
        }
    }

    private void clearExcludedDirectories() {
        excludedDirectories.clear();
    }

    /**
     * For each directory monitored by the other source: if this source does not monitor it too, it
     * is added with an empty extension list; if it is shared and this source defines no
     * extensions, the other source's extensions are appended to any list already stored.
     */
    private void fillExcludedDirectoriesForOtherSource(SourcePlugin sourcePlugin,
            Vector selfMonitoredDirectories, String[] supportedExtensions) {
        // The flag is reset for each directory of the other source.
        boolean monitorConflict = false;

        GallavioMediaSyncSource otherSyncSource = (GallavioMediaSyncSource) sourcePlugin
                .getSyncSource();

        for (int i = 0; i < otherSyncSource.getMonitoredDirectories().size(); i++) {
            // The parameter shadows the field of the same name, so within this method sourcePlugin
            // refers to the other source.
            String aMonitoredDirectory = (String) otherSyncSource.getMonitoredDirectories().get(i);
            monitorConflict = false;
            for (int j = 0; j < selfMonitoredDirectories.size(); j++) {
                if (aMonitoredDirectory.equals(selfMonitoredDirectories.get(j))) {
                    monitorConflict = true;
                    break;
                }
            }
            if (!monitorConflict) {
                // The directory is not overlapping between the 2 monitored
                // directories list. Adding it to the excluded list.
                excludedDirectories.put(aMonitoredDirectory, new Vector<String>());
            } else if (supportedExtensions == null || supportedExtensions.length == 0) {
                // The directory is also monitored by the current source, which
                // defines no file extensions: exclude the extensions supported
                // by the other source.
                Vector<String> excludedExtensions = null;

                if (excludedDirectories.containsKey(aMonitoredDirectory)) {
                    excludedExtensions = excludedDirectories.get(aMonitoredDirectory);
                } else {
                    // Create a new vector for the current excluded
                    // directory.
                    excludedExtensions = new Vector<String>();
                }
                String[] aSupportedExtensions = otherSyncSource.getSupportedExtensions();
                if (aSupportedExtensions != null && aSupportedExtensions.length > 0) {
                    for (String extension : aSupportedExtensions) {
                        excludedExtensions.add(extension);
                    }
                }
                if (!excludedExtensions.isEmpty()) {
                    excludedDirectories.put(aMonitoredDirectory, excludedExtensions);
                }
            }
        }
    }
}
