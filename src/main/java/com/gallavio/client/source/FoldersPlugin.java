/*
 * Wires the folders feature together. It owns the Folders store and builds the folders SyncSource
 * from defaults plus a configuration stored under one key. It also mirrors folder table changes
 * onto the event bus and creates the FolderSyncTask. The source configuration round-trips as a
 * serialized byte array through saveFoldersPluginConfig and loadFoldersPluginConfig. reset clears
 * the sync anchor, the table rows and the task flag in one call.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FoldersPlugin {

    private static final String TAG_LOG = FoldersPlugin.class.getSimpleName();

    private static final String FOLDERS_SOURCE_NAME = "folders";
    private static final String FOLDERS_SOURCE_CONFIG_KEY = "FOLDERS_SOURCE_CONFIG";
    private static final String FOLDERS_REMOTE_URI = "folder";

    private Configuration configuration;

    private Folders folders;
    private SyncSource syncSource;
    private FolderSyncTask folderSyncTask;

    public FoldersPlugin(Controller controller) {

        folders = new Folders();
        // Must be set before setupSyncSource runs, because loadFoldersPluginConfig reads this
        // field; swapping the two lines would throw a NullPointerException.
        configuration = controller.getConfiguration();

        // Setup the sync source instance
        syncSource = setupSyncSource(folders, controller);

        // Attach a bus proxy to the folders table. This will propagate table
        // events also to the bus
        FoldersBusProxy busProxy = new FoldersBusProxy(getFoldersTable());
        // The proxy is given the same table it observes, so each message it posts names the
        // folders table.
        getFoldersTable().registerObserver(busProxy);

        // Create the folder sync task
        folderSyncTask = new FolderSyncTask(this, controller);

    }

    public Folders getFolders() {
        return folders;
    }

    public FolderSyncTask getFolderSyncTask() {
        return folderSyncTask;
    }

    public Table getFoldersTable() {
        return folders.getTable();
    }

    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(getFoldersTable());
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    protected SyncSource setupSyncSource(Folders folders, Controller controller) {
        // These are defaults; loadFoldersPluginConfig may replace them with the stored
        // configuration, so edits here only take effect when nothing has been stored.
        int  syncMode = 204;
        String mimeType = "application/*";
        SourceConfig sc = new SourceConfig(FOLDERS_SOURCE_NAME, mimeType, FOLDERS_REMOTE_URI);
        // Avoid any encoding
        sc.setEncoding("none");
        sc.setSyncMode(syncMode);

        // Set the sync anchor
        SapiSyncAnchor fsAnchor = new SapiSyncAnchor();
        sc.setSyncAnchor(fsAnchor);

        // Override settings from config
        loadFoldersPluginConfig(sc);

        return new FolderSyncSource(sc, folders, controller);
    }

    protected void loadFoldersPluginConfig(SourceConfig config) {
        // A null result means nothing is stored yet, so the defaults set in setupSyncSource stay
        // in place.
        byte[] byteArray = configuration.loadByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, null);
        if (byteArray != null) {
            DataInputStream temp = new DataInputStream(new ByteArrayInputStream(byteArray));
            try {
                // A failed deserialization is only logged, and construction goes on with config as
                // it stands.
                config.deserialize(temp);
                temp.close();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception while initializating folders source config", ex);
            }
        }
    }

    public void saveFoldersPluginConfig() {
        try {
            ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
            DataOutputStream temp = new DataOutputStream(buff);
            // Serializes the running source's current config under the same key that
            // loadFoldersPluginConfig reads back.
            getSyncSource().getConfig().serialize(temp);
            configuration.saveByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, buff.toByteArray());
            configuration.save();
            temp.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception while storing folders source config", ex);
        }
    }

    public void reset() {
        SyncSource source = getSyncSource();
        
        // reset the sync anchor
        SyncAnchor anchor = source.getSyncAnchor();
        // The anchor, the table and the task flag are cleared in the same call, so none of them
        // keeps state from before the reset.
        anchor.reset();
        
        // reset the table
        resetTable(folders.getTable());
        
        // reset the folder sync task flag
        folderSyncTask.resetFlag();
    }
    
    /**
     * Errors from opening or resetting are logged and swallowed, and the table is closed whether
     * or not the reset succeeded.
     */
    private void resetTable(Table table){
        try{
            table.open();
            table.reset();
        }catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot reset table: "+ table.getName(), ex);
        }finally{
            try{
                table.close();
            }catch (Exception ex) {
                // fail silently
            }
        }
    }
}
