/*
 * Builds and runs the entries of an Android debug screen, where each entry is a small action that
 * logs diagnostic state or probes the device. The constructor caches the display manager,
 * configuration and source plugin manager from the shared controller, and the option classes read
 * those cached fields. initScreen calls computeOptions to build the entry list and hands it to the
 * screen. When the user picks an entry, the screen calls optionSelected, which runs that entry's
 * action. Most actions write their findings through Log, and a few also show a short message on
 * the screen through the display manager.
 */
package com.gallavio.android.controller;

import com.gallavio.android.AndroidLogAppender;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Appender;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class AndroidDebugToolScreenController {

    private AndroidDebugToolScreen debugToolScreen;

    private DisplayManager displayManager;

    private Configuration configuration;
    
    private Controller controller;
    
    private SourcePluginManager sourcePluginManager;

    /**
     * Reads the collaborators from the controller once, so every option created later works with
     * the same display manager, configuration and plugin manager.
     */
    public AndroidDebugToolScreenController(AndroidDebugToolScreen debugToolScreen, Controller controller) {
        this.debugToolScreen = debugToolScreen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
    }

    /**
     * The list order is the display order: eight fixed entries, then two entries for each
     * registered media source, then the folder and device entries, then the path conversion entry.
     * With two media sources among the registered ones, the list holds 8 + 4 + 3 = 15 options.
     */
    private Vector<DebugToolOption> computeOptions() {
        Vector<DebugToolOption> ret = new Vector<DebugToolOption>();

        ret.add(new LogExtSdCardFiles());
        ret.add(new TestWriteFiles());
        
        ret.add(new ToogleLogcatOption());
        ret.add(new LogLastCrashReportOption());
        ret.add(new LogStoragesOption());
        ret.add(new LogMonitoredDirectoriesOption());
        ret.add(new LogMonitoredUrisOption());
        ret.add(new LogTaskExecutorStatusOption());

        Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin sp = sources.nextElement();
            // Sources that are not media get no entries here, so the per-source metadata and
            // reference count actions only ever see media plugins.
            if (sp.isMedia()) {
                ret.add(new LogSourceMetadataOption(sp));
                ret.add(new LogMetadataReferencesOption(sp));
            }
        }
        FoldersPlugin fp = sourcePluginManager.getFoldersSource();
        // The same folders plugin backs both the folder metadata entry and the device metadata
        // entry.
        ret.add(new LogFoldersMetadataOption(fp));
        
        ret.add(new LogDeviceMetadataOption(fp));
        
        ret.add(new ConvertPicturesPaths());
        
        return ret;
    }

    /**
     * Called from screen to initialise itself.
     */
    public void initScreen() {

        // Use this as title instead of the application name
        debugToolScreen.getSupportActionBar().setTitle("Debug Tool");
        // Shows the up arrow in the action bar next to the custom title.
        debugToolScreen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set all the available options
        debugToolScreen.setOptions(computeOptions());
    }

    /**
     * Runs the chosen action to completion before returning, so a long table dump delays this call
     * until it has finished.
     */
    public void optionSelected(DebugToolOption option) {
        option.run();
    }

    /**
     * Defines an action that can be selected in the screen
     */
    public abstract class DebugToolOption {

        public abstract String getLabel();

        public abstract void run();

        /**
         * Returns the label, so anything that shows the options by their string form displays the
         * label text.
         */
        @Override
        public String toString() {
            return getLabel();
        }
    }
    
    /**
     * Lists each entry in the fixed external card directory along with its write and read flags.
     * If the directory cannot be listed, listFiles returns null and the loop throws. The outer
     * catch logs that exception and stops.
     */
    private class LogExtSdCardFiles extends DebugToolOption {

        private static final String TAG_LOG = "LogExtSdCardFiles";

        @Override
        public String getLabel() {
            return "Log sd card files";
        }

        @Override
        public void run() {
            try {
                File esdc = new File("/storage/extSdCard");
                Log.info(TAG_LOG, "External sd card files:");
                File[] files = esdc.listFiles();
                for (File f : files) {
                    Log.info(TAG_LOG, "name=" + f.getName() + ", w=" + f.canWrite() + ", r=" + f.canRead()); 
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }

    /**
     * Runs a fixed sequence of file operations against the external card: create, write, rename,
     * delete, then a delete of a separately named file. Each step has its own try block, so a
     * failure in one step is logged and the later steps still run.
     */
    private class TestWriteFiles extends DebugToolOption {

        private static final String TAG_LOG = "TestWriteFiles";

        @Override
        public String getLabel() {
            return "Test write files";
        }

        @Override
        public void run() {
            try {
                File esdc = new File("/storage/extSdCard");
                
                // First create
                try {
                    File testFile = new File(esdc, "debug-tool-test.txt");
                    // createNewFile returns false when the file already exists, so a leftover file
                    // from an earlier run logs "false" here even though the file is present.
                    Log.info(TAG_LOG, "File created: " + testFile.createNewFile() + " [w=" + testFile.canWrite() + "]");
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Exception in file creation", ex);
                }

                // Now write
                try {
                    File testFile = new File(esdc, "debug-tool-test.txt");
                    FileOutputStream fos = new FileOutputStream(testFile);
                    fos.write("test".getBytes());
                    fos.close();
                    // Checks the write by reading the length back: "test" is four ASCII bytes, so
                    // a successful write logs "true" and a short or failed write logs "false".
                    Log.info(TAG_LOG, "File updated: " + (new File(esdc, "debug-tool-test.txt").length() == 4) + " [w=" + testFile.canWrite() + "]");
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Exception in file modification", ex);
                }

                // Now rename
                try {
                    File testFile = new File(esdc, "debug-tool-test.txt");
                    // Moves the file to the second name. After a successful rename the original
                    // name no longer exists, which affects the delete step below.
                    Log.info(TAG_LOG, "File renamed: " + testFile.renameTo(new File(esdc, "debug-tool-test-renamed.txt")));
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Exception in file rename", ex);
                }

                // Now delete
                try {
                    File testFile = new File(esdc, "debug-tool-test.txt");
                    // If the rename succeeded, nothing exists under the original name, so this
                    // delete returns false. The renamed file is then removed by the next delete.
                    Log.info(TAG_LOG, "File deleted: " + testFile.delete() + " [w=" + testFile.canWrite() + "]");
                    File testFileRenamed = new File(esdc, "debug-tool-test-renamed.txt");
                    Log.info(TAG_LOG, "Renamed file renamed: " + testFileRenamed.delete() + " [w=" + testFile.canWrite() + "]");
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Exception in file deletion", ex);
                }

                // And once again
                try {
                    File testFile = new File(esdc, "miao");
                    Log.info(TAG_LOG, "Miao can write: " + testFile.canWrite());
                    boolean deleted = testFile.delete();
                    Log.info(TAG_LOG, "deleted: " + deleted);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Exception in file rename", ex);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }

    /**
     * Adds the logcat appender to the log output if it is missing, or removes it if it is present.
     * A single appender is replaced by a composite only when logcat has to be added.
     */
    private class ToogleLogcatOption extends DebugToolOption {

        public String getLabel() {
            return "Toggle logcat";
        }

        public void run() {
            String message = null;
            Appender currentAppender = Log.getAppender();
            // A composite appender is changed in place, so the logging setup itself is not
            // reinitialised in this branch.
            if (currentAppender instanceof MultipleAppender) {
                // Log is already multiple so add logcat if missing, remove it otherwise
                MultipleAppender ma = (MultipleAppender)currentAppender;
                AndroidLogAppender logcatAppender = null;
                // Only the first logcat appender found is taken. With two logcat appenders in the
                // composite, one toggle removes one of them and logcat output continues.
                for (Appender a : ma.getAppenders()) {
                    if (isLogcatAppender(a)) {
                        logcatAppender = (AndroidLogAppender)a;
                        break;
                    }
                }
                if (logcatAppender == null) {
                    ma.addAppender(createLogcatAppender());
                    message = "Logcat enabled";
                } else {
                    ma.removeAppender(logcatAppender);
                    message = "Logcat disabled";
                }
            } else {
                // Only one appender so create the multiple and add logcat
                if (!isLogcatAppender(currentAppender)) {
                    // Logcat is added first, then the existing appender. Log is reinitialised with
                    // the current level, so only the output targets change and the verbosity stays
                    // the same.
                    MultipleAppender ma = new MultipleAppender();
                    ma.addAppender(createLogcatAppender());
                    ma.addAppender(currentAppender);
                    Log.initLog(ma, Log.getLogLevel());
                } else {
                    // A lone logcat appender is left in place, since removing it would leave the
                    // log with no appender at all.
                    message = "Logcat is enabled by default";
                }
            }
            // The message stays null when a composite is built from a single non-logcat appender,
            // and no message is shown in that case.
            if (message != null) {
                displayManager.showMessage(debugToolScreen, message);
            }
        }

        /**
         * Every logcat appender created by the toggle uses the same fixed logcat tag.
         */
        private Appender createLogcatAppender() {
            return new AndroidLogAppender("GallavioSync");
        }

        private boolean isLogcatAppender(Appender a) {
            return (a instanceof AndroidLogAppender);
        }
    }

    private class LogLastCrashReportOption extends DebugToolOption {

        private static final String TAG_LOG = "LogLastCrashReportOption";

        public String getLabel() {
            return "Log last crash stacktrace";
        }

        public void run() {
            // Reads the stored crash report twice: once for the null check and once for the value.
            // A missing report prints "none".
            Log.info(TAG_LOG, "Last crash stacktrace: " + 
                    ((configuration.getLastCrashReport() != null) ? configuration.getLastCrashReport() : "none"));
        }
    }

    private class LogStoragesOption extends DebugToolOption {

        private static final String TAG_LOG = "LogStoragesOption";

        public String getLabel() {
            return "Log storages path";
        }

        public void run() {
            // A null storage list logs only the heading line.
            Vector<String> storages = controller.getMediaUtils().getAllStorageCardsAvailable();
            Log.info(TAG_LOG, "Available storages:");
            if (storages != null) {
                for (String s : storages) {
                    Log.info(TAG_LOG, s);
                }
            }
        }
    }

    private class LogMonitoredDirectoriesOption extends DebugToolOption {

        public String getLabel() {
            return "Log monitored directories";
        }

        public void run() {
            // Each run builds a new handler bound to the screen, and that handler does the
            // logging.
            AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncHandler.logMonitoredDirectories();
        }
    }

    private class LogMonitoredUrisOption extends DebugToolOption {

        public String getLabel() {
            return "Log monitored uris";
        }

        public void run() {
            AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(debugToolScreen);
            autoSyncHandler.logMonitoredUris();
        }
    }

    /**
     * Dumps one source's metadata table as a header of column names followed by one line per row.
     * For Gallavio media sync sources, it also logs the preferred thumbnail and preview sizes.
     */
    private class LogSourceMetadataOption extends DebugToolOption {

        private static final String TAG_LOG = "LogSourceMetadataOption";

        private SourcePlugin sourcePlugin;

        public LogSourceMetadataOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        public String getLabel() {
            return "Log metadata for source " + sourcePlugin.getTag();
        }

        public void run() {
            Log.info(TAG_LOG, "Current metadata for source " + sourcePlugin.getTag() + ":");
            // A missing table skips the dump, but the size line further down is still logged for
            // Gallavio media sync sources.
            Table metadataTable = sourcePlugin.getMetadataTable();
            if (metadataTable == null) {
                Log.info(TAG_LOG, "No metadata for this source");
            } else {
                try {
                    metadataTable.open();
                    StringBuilder buffer = new StringBuilder();
                    // Builds the header with a separator after every column except the last, index
                    // arity-1. With columns id, name, path the header reads "id, name, path".
                    for (int i = 0; i < metadataTable.getArity(); ++i) {
                        buffer.append(metadataTable.getColName(i));
                        if (i < metadataTable.getArity()-1) {
                            buffer.append(", ");
                        }
                    }
                    Log.info(TAG_LOG, buffer.toString());
                    QueryResult results = metadataTable.query();
                    while (results.hasMoreElements()) {
                        Tuple metadata = results.nextElement();
                        Log.info(TAG_LOG, metadata.toString());
                    }
                    results.close();
                } catch (Throwable t) {
                    Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
                } finally {
                    // The table is closed on both the success and the failure path, and a failure
                    // to close is ignored so it cannot replace an error that was already logged.
                    if (metadataTable != null) {
                        try {
                            metadataTable.close();
                        } catch (IOException ex) {
                            // Ignore
                        }
                    }
                }
            }

            // Preferred sizes are logged only for Gallavio media sync sources; with a thumbnail
            // preference of 128x128 and a preview of 640x480 the line reads "Source thumbnails
            // preferred size: 128x128, preview preferred size: 640x480 ".
            if (sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {

                GallavioMediaSyncSource mediaSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
                String thumbnailPreferredDimensions = String.format("Source thumbnails preferred size: %dx%d, preview preferred size: %dx%d ",
                        mediaSource.getPreferredThumbnailDimension().getW(),
                        mediaSource.getPreferredThumbnailDimension().getH(),
                        mediaSource.getPreferredPreviewDimension().getW(),
                        mediaSource.getPreferredPreviewDimension().getH());
                Log.info(TAG_LOG, thumbnailPreferredDimensions);
            }
        }
    }

    /**
     * Logs the table's reference count and also shows it on screen. As an example, a count of 3
     * shows "Refs count: 3".
     */
    private class LogMetadataReferencesOption extends DebugToolOption {

        private static final String TAG_LOG = "LogMetadataReferencesOption";

        private SourcePlugin sourcePlugin;

        public LogMetadataReferencesOption(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        public String getLabel() {
            return "Log metadata refs count for source " + sourcePlugin.getTag();
        }

        public void run() {
            // The cast requires the metadata table to be an SQLiteTable. Any other table type
            // throws a ClassCastException here, and this method does not catch it.
            SQLiteTable metadataTable = (SQLiteTable)sourcePlugin.getMetadataTable();
            int refsCount = metadataTable.getReferencesCount();
            Log.info(TAG_LOG, "References count for table [" + metadataTable.getName() + "]: " + refsCount);
            displayManager.showMessage(debugToolScreen, "Refs count: " + refsCount);
        }
    }

    private class LogFoldersMetadataOption extends DebugToolOption {

        private static final String TAG_LOG = "LogFoldersMetadataOption";

        private FoldersPlugin folderPlugin;

        public LogFoldersMetadataOption(FoldersPlugin sourcePlugin) {
            this.folderPlugin = sourcePlugin;
        }

        public String getLabel() {
            return "Log metadata for folders";
        }

        /**
         * Uses the same header-then-rows dump as the source metadata option, but on the folders
         * table of the folders plugin.
         */
        public void run() {
            Log.info(TAG_LOG, "Current metadata for folders:");
            Table foldersTable = folderPlugin.getFoldersTable();
            if (foldersTable == null) {
                Log.info(TAG_LOG, "No metadata for this folder");
            } else {
                try {
                    foldersTable.open();
                    StringBuilder buffer = new StringBuilder();
                    // The header joins the column names with ", ", which is the same scheme as in
                    // the source metadata dump.
                    for (int i = 0; i < foldersTable.getArity(); ++i) {
                        buffer.append(foldersTable.getColName(i));
                        if (i < foldersTable.getArity()-1) {
                            buffer.append(", ");
                        }
                    }
                    Log.info(TAG_LOG, buffer.toString());
                    QueryResult results = foldersTable.query();
                    while (results.hasMoreElements()) {
                        Tuple metadata = results.nextElement();
                        Log.info(TAG_LOG, metadata.toString());
                    }
                    results.close();
                } catch (Throwable t) {
                    Log.info(TAG_LOG, "Cannot open and query metadata" + t.getMessage());
                } finally {
                    if (foldersTable != null) {
                        try {
                            foldersTable.close();
                        } catch (IOException ex) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    private class LogDeviceMetadataOption extends DebugToolOption {

        private static final String TAG_LOG = "LogFoldersMetadataOption";

        private FoldersPlugin devicePlugin;

        public LogDeviceMetadataOption(FoldersPlugin folderPlugin) {
            this.devicePlugin = folderPlugin;
        }

        public String getLabel() {
            return "Log metadata for devices";
        }

        /**
         * Logs device rows from an ordered view built from the folders plugin. Only IOException is
         * caught, and it is printed to standard error rather than to Log.
         */
        public void run() {
            try {
                Log.info(TAG_LOG, "Current metadata for devices:");
                QueryResult allTuples = devicePlugin.createFoldersOrderedView().getDevices();
                // An empty result logs only the heading line, with no column header.
                if (allTuples.hasMoreElements()) {
                    StringBuilder sb = new StringBuilder();
                    Tuple t = allTuples.nextElement();
                    // The column names come from the first row's schema. That row is logged right
                    // after the header, so it is still part of the dump.
                    TableSchema schema = t.getTableSchema();
                    for (int i = 0; i < schema.getArity(); ++i) {
                        sb.append(schema.getColName(i));
                        if (i < schema.getArity()-1) {
                            sb.append(", ");
                        }
                    }
                    Log.info(TAG_LOG, sb.toString());
                    Log.info(TAG_LOG, t.toString());
                    // Continues with the second row onward, since the first row was already
                    // consumed to get the schema.
                    while (allTuples.hasMoreElements()) {
                        t = allTuples.nextElement();
                        Log.info(TAG_LOG, t.toString());
                    }
                    allTuples.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private class LogTaskExecutorStatusOption extends DebugToolOption {

        private LogTaskExecutorStatusOption() {
        }

        public String getLabel() {
            return "Log task executor status";
        }

        /**
         * Hands off to the controller's network task executor, which does its own logging.
         */
        public void run() {
            controller.getNetworkTaskExecutor().logTasksStatus();
        }
    }
    
    /**
     * Rewrites the item_path column of every row in one source's metadata table by replacing
     * "emulated/0" with "sdcard0". The table is looked up by the numeric id 16.
     */
    private class ConvertPicturesPaths extends DebugToolOption {

        private static final String TAG_LOG = "ConvertPicturesPaths";

        private ConvertPicturesPaths() {
        }

        public String getLabel() {
            return "Convert pictures paths to Android < 4.3";
        }

        public void run() {
            // getSource and getMetadataTable are called outside the try block, so a failure in
            // either one is not caught by this method.
            Table metadataTable = sourcePluginManager.getSource(16).getMetadataTable();
            try {
                metadataTable.open();
                QueryResult results = metadataTable.query();
                while (results.hasMoreElements()) {
                    Tuple metadata = results.nextElement();
                    // A row whose item_path is undefined yields null, and the replace call below
                    // then throws. The catch ends the whole run, so rows that were already updated
                    // stay changed.
                    String path = metadata.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
                    // Builds a new row with the same key and sets only the rewritten path. The
                    // update therefore targets the existing row with only item_path replaced, and
                    // no other column is copied over.
                    Tuple updateMetadata = metadataTable.createNewRow(metadata.getKey());
                    int index = updateMetadata.getColIndexOrThrow("item_path");
                    // Only the first occurrence is not special here: replace changes every
                    // occurrence of "emulated/0" in the path. A path that does not contain it is
                    // written back unchanged.
                    updateMetadata.setField(index, path.replace("emulated/0", "sdcard0"));
                    metadataTable.update(updateMetadata);
                }
                
                // The table is closed only after every row has been processed without an
                // exception.
                metadataTable.close();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception", ex);
            }
        }
    }
}
