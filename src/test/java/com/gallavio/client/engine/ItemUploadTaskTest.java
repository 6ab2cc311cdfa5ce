/*
 * Runs one ItemUploadTask by hand against a stub SAPI server and checks both the completion
 * message it posts and the metadata row it leaves. addPreparedItem builds the state the task
 * starts from: the server already holds the item's metadata, so the row has a guid, and the row is
 * marked synchronized with dirty content. runTask calls the task's hooks in a fixed order on the
 * test thread. The test class itself is the bus handler for UploadTaskMessage and keeps only the
 * completed message in the completed field, which the assertions read once runTask returns.
 */
package com.gallavio.client.engine;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.GallavioMediaSyncSourceTest;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The upload of one selected picture's content to the SAPI server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemUploadTaskTest implements BusMessageHandler {

    private SapiServer server;
    private Configuration configuration;
    private SourcePlugin plugin;
    private Table table;
    private UploadTaskMessage completed;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "ann:secret");
        server.start();
        AppInitializer app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        configuration = app.getConfiguration();
        plugin = app.getSourcePluginManager().getSource(16);
        table = plugin.getMetadataTable();
        // Registered for the whole test so the completion message posted during runTask lands in
        // completed; tearDown unregisters it so this instance stops receiving messages afterwards.
        BusService.registerMessageHandler(UploadTaskMessage.class, this);
    }

    @After
    public void tearDown() {
        BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
        server.stop();
    }

    @Test
    public void theContentOfAPreparedItemIsUploaded() throws Exception {
        Long id = addPreparedItem("0123456789".getBytes("UTF-8"), true);

        runTask(id);

        // On success the test expects error code -1 and upload status 2, and the same 2 written to
        // the row's upload_content_status, with dirty_content cleared and the server item marked
        // uploaded.
        assertEquals(-1, completed.getErrorCode());
        assertEquals(2L, completed.getUploadStatus());
        assertEquals(id, completed.getItemId());
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        assertEquals(2L, (long) item.getLongField(table.getColIndexOrThrow("upload_content_status")));
        assertEquals(0L, (long) item.getLongField(table.getColIndexOrThrow("dirty_content")));
        assertTrue(GallavioMediaSyncSourceTest.remoteItem(configuration,
                item.getStringField(table.getColIndexOrThrow("guid"))).isUploaded());
    }

    @Test
    public void aMissingLocalFileFailsTheUpload() throws Exception {
        // Three zero bytes give the server metadata a size of 3; the file is then deleted before
        // the task runs, so the content cannot be read.
        Long id = addPreparedItem(new byte[3], false);

        ItemUploadTask task = runTask(id);

        assertEquals(ItemTask.ERROR_CODE_NOT_FOUND, completed.getErrorCode());
        assertTrue(task.isFailed());
        // The failure must not ask for a forced retry, and upload_content_status keeps the 3 it
        // was prepared with.
        assertFalse(task.isFailedForceRetry());
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        assertEquals(3L, (long) item.getLongField(table.getColIndexOrThrow("upload_content_status")));
    }

    /**
     * The hooks are called as onTaskStarted, run, onTaskCompleted, all on this thread; the tests
     * read completed right after this returns.
     */
    private ItemUploadTask runTask(Long id) {
        ItemUploadTask task = new ItemUploadTask(id, table, plugin.getExcludedMetadataTable(), configuration);
        task.setSyncSource(plugin.getSyncSource());
        task.onTaskStarted();
        task.run();
        task.onTaskCompleted();
        return task;
    }

    /**
     * Adds a local item whose metadata the server holds, as the selective upload leaves it.
     */
    private Long addPreparedItem(byte[] content, boolean keepFile) throws Exception {
        // Every prepared item reuses the file name e.jpg in the app files directory; the server
        // metadata is saved under that name, with the content length as size, before the local row
        // exists.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "e.jpg");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content);
        fos.close();
        String guid = GallavioMediaSyncSourceTest.putRemoteMetadata(configuration, file.getName(), content.length);

        Tuple item = table.createNewRow();
        item.setField(table.getColIndexOrThrow("name"), file.getName());
        item.setField(table.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        item.setField(table.getColIndexOrThrow("size"), (long) content.length);
        item.setField(table.getColIndexOrThrow("guid"), guid);
        // Status 3, synchronized and dirty content are the starting values the assertions compare
        // against after the task.
        item.setField(table.getColIndexOrThrow("upload_content_status"), 3L);
        item.setField(table.getColIndexOrThrow("synchronized"), 1L);
        item.setField(table.getColIndexOrThrow("dirty_content"), 1L);
        item.setField(table.getColIndexOrThrow("deleted"), 0L);
        assertTrue(MediaMetadataUtils.addItem(item, table));
        if (!keepFile) {
            assertTrue(file.delete());
        }
        // The row key produced by addItem is the id the task is built with.
        return (Long) item.getKey();
    }

    /**
     * Progress messages are ignored; only a completed message overwrites the completed field.
     */
    public void receiveMessage(BusMessage message) {
        UploadTaskMessage m = (UploadTaskMessage) message;
        if (m.isCompletedMessage()) {
            completed = m;
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }
}
