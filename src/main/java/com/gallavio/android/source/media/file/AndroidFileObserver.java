package com.gallavio.android.source.media.file;

import android.content.Context;
import android.os.FileObserver;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SelfUpdatesHandler;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a generic file observer for one (and one only) folder.
 * The number of clients interested to the message within a generic
 * source is irrelevant.
 * This observer uses as key the source and as value the list of extensions
 * it supports. When an event occurs the file observer searches for the source
 * interested in that event, using the name of the changed file, and then it
 * handles that event as a local operation for that source.
 *
 */
public class AndroidFileObserver extends FileObserver {

    private static final String TAG_LOG = AndroidFileObserver.class.getSimpleName();
    private static final String[] ALL_EXTENSIONS = {};

    private final String baseDirectory;

    /**
     * The application context used to send an intent.
     */
    private final Context appContext;

    private final Controller controller;

    // The sources and the extensions each of them supports
    private Hashtable<MediaSourcePlugin,String[]> sourcesExtensions = new Hashtable<MediaSourcePlugin,String[]>();

    /**
     * Some applications, when saving a document, modify the files using
     * temporary files. For example, the user saves a file named "what.abw" and
     * the application generates a temporary file named ".what.abw.tmp". As a
     * consequence several events reach this observer: a create event for the
     * new temporary file, a delete event for the old file and a rename event
     * of the temporary file to its original name. This combination of events
     * must be discarded or we will have a duplication of the original file
     * (one file for the old and one file for the new).
     */
    private final SpecialEventsHandler specialEventsHandler = new SpecialEventsHandler();

    // Source of the last MOVED_FROM event, used to handle the following MOVED_TO as a rename
    private File lastRenamedFrom = null;

    /**
     * Creates a new instance of <code>AndroidFileObserver</code>.
     *
     * @param baseDirectory - a <code>String</code> object representing
     * the directory to be monitored.
     * @param appContext - the application's context.
     */
    public AndroidFileObserver(MediaSourcePlugin sourcePlugin, String baseDirectory,
            Context appContext, Controller controller) {
        // Only these event types reach onEvent. MOVED_FROM and MOVED_TO are both needed so a
        // rename can be rebuilt from its two halves.
        super(baseDirectory, FileObserver.CLOSE_WRITE | FileObserver.CREATE
                | FileObserver.DELETE
                | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
        this.baseDirectory = baseDirectory;
        this.appContext = appContext;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();

        // The observer starts with one source, and more can share the same folder through add.
        add(sourcePlugin);
    }

    public void add(MediaSourcePlugin sourcePlugin) {
        if (sourcePlugin == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Null source plugin, cannot add file observer for directory " + baseDirectory);
            }
        } else {
            GallavioMediaSyncSource source = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
            String[] extensions = source.getSupportedExtensions();
            if (extensions != null && extensions.length > 0) {
                sourcesExtensions.put(sourcePlugin, extensions);
            } else {
                // The shared empty array marks a catch-all source; findSource tests for it by
                // reference, so a different empty array would not work.
                sourcesExtensions.put(sourcePlugin, ALL_EXTENSIONS);
            }
        }
    }

    public void remove(MediaSourcePlugin sourcePlugin) {
        sourcesExtensions.remove(sourcePlugin);
    }

    public int getRegisteredSourcesCount() {
        return sourcesExtensions.size();
    }

    /**
     * The onEvent() callback implemented to monitor the modification on the file system.
     *
     * @param event - it is an integer that describe the event (e.g. file deleted, access, CloseNoWrite...)
     * @param fileName - the name of the file (short version with no path).
     */
    @Override
    public void onEvent(int event, String fileName) {

        // Events on the watched folder itself arrive with no file name and are ignored.
        if (StringUtil.isNullOrEmpty(fileName)) {
            return;
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Detected change type=" + event + " fileName=" + fileName);
        }

        File file = new File(getFileFullName(fileName));

        // Check which is the source interested in this file.
        MediaSourcePlugin sourcePlugin = findSource(file);
        if (sourcePlugin == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find source for file: " + file.getName());
            }
            return;
        }

        // Perform specific handling for some events
        if (specialEventsHandler.handleEvent(event, file.getName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring handled event: " + file.getName());
            }
            return;
        }

        // Skip notifications generated by app itself
        if (SelfUpdatesHandler.getInstance().isSelfUpdate(file.getPath(), file.lastModified())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring self change on file: " + file.getName());
            }
            return;
        }

        // Remember the source of a MOVED_FROM, the following MOVED_TO completes the rename
        if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {
            lastRenamedFrom  = file;
            return;
        }

        // Handle actual file changes
        boolean acceptNewItems = false;
        String parentDirectory = file.getParent();
        for (String directory : sourcePlugin.getDirectoriesToScan()) {
            // New items are accepted only when the file sits directly in one of the source's scan
            // directories.
            if (parentDirectory.equalsIgnoreCase(directory)) {
                acceptNewItems = true;
            }
        }
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                sourcePlugin.getMediaMetadata(),
                sourcePlugin,
                new SourceDigitalLifeConstraint(sourcePlugin, configuration, !acceptNewItems),
                new SourceExcludedItemsConstraint(sourcePlugin));

        boolean pendingChanges = false;
        if ((event & FileObserver.DELETE) == FileObserver.DELETE) {
            localOperationsHandler.handleDeleteOperation(file);
        } else if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO && lastRenamedFrom != null) {
            int renameResult = localOperationsHandler.handleRenameOperation(lastRenamedFrom, file);
            // Reset last renamed file for next operation
            lastRenamedFrom = null;
            // Only a rename result of 2 counts as a pending change; for add or update both 1 and 2
            // count.
            if (renameResult == 2) {
                pendingChanges = true;
            }
        } else {
            // Any other event is handled as an addition or an update
            int result = localOperationsHandler.handleAddOrUpdateOperation(file);
            if (result == 1
                    || result == 2) {
                pendingChanges = true;
            }
        }

        // Check sync preferences
        if (pendingChanges && sourcePlugin.getConfig().getEnabled()) {
            // A push sync is never started while credentials still need checking.
            if (configuration.getCredentialsCheckPending()) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
                }
            } else if (isAutoSyncEnabled()) {
                triggerC2SPushSynchronization(sourcePlugin);
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is manual or source disabled");
                }
            }
        }
    }

    private final Configuration configuration;
    private final Customization customization;

    protected boolean isAutoSyncEnabled() {
        // Sync mode 0 is the value treated here as automatic sync.
        return configuration.getSyncMode() == 0;
    }

    protected void triggerC2SPushSynchronization(MediaSourcePlugin sourcePlugin) {
        Vector<SourcePlugin> sourcesToSync = new Vector<SourcePlugin>();
        if(customization.getTriggerC2SPushForAllSources()) {
            // If all sources must be synchronized add to the list all
            // enabled and working sources
            Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getEnabledAndWorkingSources();
            while(sourcesEnum.hasMoreElements()) {
                SourcePlugin source = sourcesEnum.nextElement();
                sourcesToSync.add(source);
            }
        } else {
            // Add the source that triggered the modification to the list
            sourcesToSync.add(sourcePlugin);
        }

        int delay = customization.getC2SPushDelay();
        AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(appContext);
        autoSyncServiceHandler.startSync("push", sourcesToSync, delay);
    }

    /**
     * Find a source to whom give this file according the extension.
     *
     * @param file the <code>File</code> to be handled by a sources this observer was registered for.
     * @return a <code>Source</code> which supports the extension of this file or
     * <code>null</code> if no clients are able to support this extension.
     */
    private MediaSourcePlugin findSource(File file) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Searching a source to handle " + file.getName());
        }
        MediaSourcePlugin fallbackSource = null;
        Enumeration<MediaSourcePlugin> keys = sourcesExtensions.keys();
        while (keys.hasMoreElements()) {
            MediaSourcePlugin plugin = keys.nextElement();
            String extensions[] = sourcesExtensions.get(plugin);
            // A reference check against the ALL_EXTENSIONS marker. A source with a matching
            // extension wins over the fallback; with several catch-all sources, the last one
            // enumerated is used.
            if (extensions == ALL_EXTENSIONS) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Found fallback source " + plugin.getLabel());
                }
                // If a source handles all extensions it is used as a fallback
                // if another source is not found for this file
                fallbackSource = plugin;
            }
            for (int i = 0; i < extensions.length; i++) {
                String extension = extensions[i];
                if (StringUtil.endsWithIgnoreCase(file.getName(), extension)) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Found source " + plugin.getLabel());
                    }
                    return plugin;
                }
            }
        }
        return fallbackSource;
    }

    /**
     * Retrieve the file with he all path by appending the fileName with the path of the base directory.
     *
     * @param fileName a <code>String</code> object representing the name of the
     * file (with he extension but no inside any path).
     *
     * @return a <code>String</code> object representing the file with the corresponding
     * path.
     */
    private String getFileFullName(String fileName) {
        // Joins with "/", e.g. base "/sdcard/DCIM" and "a.jpg" give "/sdcard/DCIM/a.jpg".
        StringBuffer fullName = new StringBuffer();
        fullName.append(baseDirectory);
        fullName.append("/");
        fullName.append(fileName);
        return fullName.toString();
    }

    /**
     * Handle special events that require a particular handling. Instances of this class
     * must be recycled, use the method {@link #saveFinished()} to reset objects states.
     */
    private class SpecialEventsHandler {

        /**
         * Regular expressions defining templates that temporary files should match.
         */
        private final String[] TEMP_MARKERS = new String[]{
            ".tmp",  // e.g. fileName.tmp
            ".bak",  // e.g. fileName.bak
            "_[0-9]+" // e.g. fileName_01
        };

        private boolean saveInProgress = false;

        private String originalFileName = null;

        private String tempFileName = null;

        private String lastCreated = null;

        /**
         * Handle special events. Some operations require a combination of captured events to be
         * translated into operations known by the underlying synchronization tool. Those combinations
         * need to be recognized before being translated into an operation.
         */
        public boolean handleEvent(int event, String fileName) {
            boolean eventHandled = false;

            // Each event goes to one branch only, in the order rename, close-write, delete,
            // create.
            if( (event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM ||
                (event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
                eventHandled = handleRename(event, fileName);
            }
            else if( (event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE) {
                eventHandled = handleCloseWrite(fileName);
            }
            else if( (event & FileObserver.DELETE) == FileObserver.DELETE) {
                eventHandled = handleDelete(fileName);
            }
            else if( (event & FileObserver.CREATE) == FileObserver.CREATE) {
                eventHandled = handleCreate(fileName);
            }

            return eventHandled;
        }

        private boolean handleRename(int event, String fileName) {
            boolean eventHandled = true;
            if( (event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {

                // When the temp file is moved back onto the original name, a delete for the temp
                // file is sent through onEvent again and the state is reset.
                if(saveInProgress && tempFileName.equals(fileName)) {
                    // This MOVED_FROM is generated by a rename originated from a temp file
                    // Notify the deletion of the temp file
                    onEvent(FileObserver.DELETE, tempFileName);
                    // Reset internal state
                    saveFinished();
                }
                else {
                    originalFileName = fileName;
                    eventHandled = false;
                }
            }
            else if(originalFileName != null) {
                // A MOVED_TO that is a temp form of the original name starts save tracking and is
                // suppressed.
                if(isTempFileName(fileName, originalFileName)) { // Filter bad renames
                    // This MOVED_TO follows a MOVED_FROM for the same path but with
                    // different extension. There is an a save in progress using a
                    // temporary file. Suppress this event.
                    tempFileName = fileName;
                    saveInProgress = true;
                }
                else {
                    // A move not coming from a temporary file, release previous internal state
                    // (lost double event)
                    saveFinished();
                    eventHandled = false;
                }
            }
            else {
                // Unhandled rename
                eventHandled = false;
            }

            return eventHandled;
        }

        private boolean handleCloseWrite(String fileName) {
            boolean eventHandled = false;
            if(saveInProgress && tempFileName != null) {
                if(tempFileName.equals(fileName)) {
                    eventHandled = true;
                }
            }
            return eventHandled;
        }

        private boolean handleDelete(String fileName) {
            boolean eventHandled = true;


            // A delete right after a create of a temp-like name means a save is in progress; both
            // events are suppressed.
            if(lastCreated != null && isTempFileName(lastCreated, fileName)) {
                // This DELETE follows a CREATE for a file with a different but similar name.
                // There is a save in progress for a file using a temporary file. Suppress this
                // event.
                tempFileName = lastCreated;
                saveInProgress = true;
            }
            else if(saveInProgress && tempFileName.equals(fileName)) {
                // The temporary file has been deleted: the save is finished
                // and this event is not suppressed
                saveFinished();
                eventHandled = false;
            }
            else if(saveInProgress && fileName.equals(originalFileName)) {
                // Deletion of the original file during a save in progress: suppress this event
            }
            else {
                eventHandled = false;
            }

            return eventHandled;
        }

        private boolean handleCreate(String fileName) {
            // Every CREATE is suppressed here; the file is reported later by its CLOSE_WRITE or
            // rename event.
            boolean eventHandled = true;

            lastCreated = fileName;

            return eventHandled;
        }

        private void saveFinished() {
            originalFileName = null;
            tempFileName = null;
            lastCreated = null;
            saveInProgress = false;
        }

        /**
         * Compare the name of the the temporary file against the given original file name
         * checking if given file satisfies and temporary file name template. A fileName
         * is considered to be a temporary file if it contains the <code>original</code> name
         * plus a predefined temporary file marker (i.e: ".tmp").
         *
         * @param fileName a <code>String</code> object representing the name of the
         * file that <s>could be</s> a temporary file of the other given (original
         * <code>name</code>.
         * @return true if fileName is a temporary file name for original, false otherwise
         */
        private boolean isTempFileName(String fileName, String original) {
            // A hidden name like ".a.tmp" counts as a temp name of a non-hidden original without
            // any pattern check.
            boolean eventHandled = true; // True or temp name, false otherwise
            if(!fileName.startsWith(".") || original.startsWith(".")) {
                for (String tm : TEMP_MARKERS) {
                    Pattern pattern = Pattern.compile("(.*)" + tm + "(.*)");
                    Matcher matcher = pattern.matcher(fileName);
                    if(matcher.matches()) {
                        // Removing the marker must give back the original exactly, e.g. "a_01.jpg"
                        // becomes "a.jpg".
                        String matchedFileName = matcher.group(1) + matcher.group(2);
                        if(matchedFileName.equals(original)) {
                            return eventHandled;
                        }
                    }
                }
                eventHandled = false;
            }
            return eventHandled;
        }

    }

    public void logDebugInformation() {
        Log.info(TAG_LOG, "*********** Android File Observer ***********");
        Log.info(TAG_LOG, "Base directory: " + baseDirectory);
        Enumeration<MediaSourcePlugin> sources = sourcesExtensions.keys();
        while(sources.hasMoreElements()) {
            MediaSourcePlugin source = sources.nextElement();
            Log.info(TAG_LOG, "Source: " + source.getTag());
        }
    }

}
