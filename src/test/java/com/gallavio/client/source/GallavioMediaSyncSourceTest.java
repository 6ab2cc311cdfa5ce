/*
 * Exercises the picture sync source end to end against a stub SAPI server: local pictures are
 * added the way a share adds them, synced through SapiSyncManager, then checked in the local
 * metadata table and on the server. Other tests cover a content upload that fails and is resumed
 * on the same server item, and a remote-only picture that the server later deletes. The last test
 * covers the label membership tables, their counts and the label-filtered view. The static helpers
 * putRemoteMetadata and remoteItem are also used by ItemUploadTaskTest. They create server
 * metadata without content and read one server item back by guid.
 */
package com.gallavio.client.source;

import android.database.Cursor;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.LabelFilter;
import com.gallavio.client.source.local.ExcludedItemsConstraint;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.ChangesTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The picture source of the application against the SAPI server replacement, and the labels it
 * keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class GallavioMediaSyncSourceTest {

    private SapiServer server;
    private Configuration configuration;
    private MediaSourcePlugin plugin;
    private GallavioMediaSyncSource source;
    private Table table;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "ann:secret");
        server.start();
        AppInitializer app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        configuration = app.getConfiguration();
        // The tests call label, view and tracker methods through these concrete plugin and source
        // types.
        plugin = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        source = (GallavioMediaSyncSource) plugin.getSyncSource();
        table = plugin.getMetadataTable();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLocalPictureIsListedAndUploaded() throws Exception {
        byte[] content = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        Long id = addLocalItem("a.jpg", content);

        ChangesTracker tracker = source.getTracker();
        // The tracker is queried before the sync; it must report the one picture just added as
        // new, and end closes that pass before the sync runs.
        tracker.begin(202, false);
        assertEquals(1, tracker.getNewItemsCount());
        tracker.end();

        sync();

        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        assertEquals(1L, (long) item.getLongField(table.getColIndexOrThrow("synchronized")));
        assertEquals(0L, (long) item.getLongField(table.getColIndexOrThrow("dirty_content")));
        // After a full upload the row is synchronized, not dirty and has status 2, the same values
        // ItemUploadTaskTest expects after a successful task.
        assertEquals(2L, (long) item.getLongField(table.getColIndexOrThrow("upload_content_status")));
        assertFalse(tracker.hasChanges());

        MediaJSONObject remote = remoteItem(configuration, item.getStringField(table.getColIndexOrThrow("guid")));
        assertEquals("a.jpg", remote.getName());
        assertTrue(remote.isUploaded());
        // The content is downloaded from the server URL and must match the local bytes exactly.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new HttpDownloader().download(remote.getUrl(), os, null);
        assertArrayEquals(content, os.toByteArray());
    }

    @Test
    public void aFailedContentUploadIsResumedOnTheSameServerItem() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        Long id = addLocalItem("e.jpg", content);
        // The file is cut short after the scan: its upload breaks after the metadata is saved
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "e.jpg");
        // Writing only 4 of the 10 bytes leaves the file shorter than the size taken when it was
        // added.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content, 0, 4);
        fos.close();
        try {
            // The sync must fail with code 406; by then the server item exists, so the row already
            // has a guid.
            sync();
            fail("network error expected");
        } catch (SyncException e) {
            assertEquals(406, e.getCode());
        }
        String guid = guidOf(id);
        assertNotNull(guid);

        // The full 10 bytes are restored before the second sync.
        fos = new FileOutputStream(file);
        fos.write(content);
        fos.close();
        sync();

        // The guid is unchanged and the server lists exactly one added picture from anchor 0, so
        // the second sync uploaded into the item the first created instead of making a new one.
        assertEquals(guid, guidOf(id));
        JSONArray all = new SapiSyncHandler(configuration).getChanges("picture", 0).added;
        assertEquals(1, all.length());
        assertTrue(remoteItem(configuration, guid).isUploaded());
        assertFalse(source.getTracker().hasChanges());
    }

    @Test
    public void aRemotePictureIsStoredRemoteOnlyUntilTheServerDeletesIt() throws Exception {
        // Four zero bytes are saved with metadata and content on the server before any local row
        // exists.
        String guid = putRemoteItem("b.jpg", new byte[4]);

        sync();

        String luid = source.getItemLuid(guid);
        assertNotNull(luid);
        // The luid mapped from the server guid is the local row key, parsed as a Long.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), table);
        assertTrue(MediaMetadataUtils.isRemoteOnlyItem(item));
        // A remote-only row keeps the server content URL in item_path instead of a local file
        // path.
        assertEquals(remoteItem(configuration, guid).getUrl(), item.getStringField(table.getColIndexOrThrow("item_path")));
        // A remote item is not sent back as a local change
        assertFalse(source.getTracker().hasChanges());

        JSONArray ids = new JSONArray();
        ids.put(guid);
        // After the server deletes the item, the next sync must remove its row from both the
        // metadata table and the excluded table.
        new SapiSyncHandler(configuration).deleteItems("picture", "pictures", ids);
        sync();

        assertNull(MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), table));
        assertNull(MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), plugin.getExcludedMetadataTable()));
    }

    @Test
    public void labelMembershipIsKeptInTheTables() throws Exception {
        // Two local items of 1 and 2 bytes are synced first so each has a server guid.
        Long first = addLocalItem("c.jpg", new byte[1]);
        Long second = addLocalItem("d.jpg", new byte[2]);
        sync();

        // The labels found on the server are stored with the membership of the local items
        Map<Long, String> names = new HashMap<Long, String>();
        // Label 50 lists both local items by their numeric guid plus 777; label 60 has no entry in
        // items.
        names.put(50L, "Trip");
        names.put(60L, "Empty");
        Map<Long, List<Long>> items = new HashMap<Long, List<Long>>();
        items.put(50L, Arrays.asList(Long.valueOf(guidOf(first)), Long.valueOf(guidOf(second)), 777L));
        source.initializeLabels(names, items);
        // A second scan adds nothing
        source.initializeLabels(names, items);

        // Only label 50 appears, and its display name carries its item count of 2.
        Vector<Label> labels = plugin.getLabelsForSource();
        assertEquals(1, labels.size());
        Label label = labels.elementAt(0);
        assertEquals("50", label.getGuid());
        assertEquals("Trip (2)", label.getDisplayName());
        // Two membership rows, not three or more: 777 is not stored, and the repeated
        // initializeLabels call added no duplicates.
        assertEquals(2, MediaMetadataUtils.getTotalItemsCount(plugin.getLabelMembership().getTable()));

        // A deleted item no longer counts, a removed one leaves the label
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.retrieveItemTuple(second, table), "deleted", 1L, table);
        // Marking the second item deleted drops it from the filter count while its membership row
        // stays.
        assertEquals(1, new LabelFilter(label, plugin.getLabelMembership()).getItemNumber());
        // Removing the first row also removes its membership, so one row remains, the deleted
        // item's, and the filter counts 0.
        MediaMetadataUtils.removeItem(first, table);
        assertEquals(0, new LabelFilter(label, plugin.getLabelMembership()).getItemNumber());
        assertEquals(1, MediaMetadataUtils.getTotalItemsCount(plugin.getLabelMembership().getTable()));

        // The label filtered view of the metadata joins the membership table
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.retrieveItemTuple(second, table), "deleted", 0L, table);
        MediaOrderedView view = plugin.createDetailedMediaOrderedView(table);
        Cursor cursor = (Cursor) view.getRawItems(new String[] {"name"}, null, null, label, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        view.close();
    }

    /**
     * Runs one sync on the test thread through a new SapiSyncManager; a failure surfaces as
     * SyncException, as the resume test expects.
     */
    private void sync() {
        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);
    }

    /**
     * Adds a local file to the digital life as a share does.
     */
    private Long addLocalItem(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content);
        fos.close();
        // The excluded-items constraint rejects every file, and the digital life constraint
        // ignores the bandwidth saver; the test requires the file to be added to the digital life.
        LocalOperationsHandler handler = new LocalOperationsHandler(plugin.getMediaMetadata(), plugin,
                new SourceDigitalLifeConstraint(plugin, configuration).setIgnoreBandwidthSaverStatus(true),
                new ExcludedItemsConstraint() {
                    public boolean allowsItem(File f, boolean updated) {
                        return false;
                    }
                });
        assertEquals(LocalOperationsHandler.OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE,
                handler.handleAddOrUpdateOperation(file));
        // The row is found again by its file, since the handler reports only a result code.
        return (Long) MediaMetadataUtils.findItemForLocalFile(file, table).getKey();
    }

    private String guidOf(Long id) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        return item.getStringField(table.getColIndexOrThrow("guid"));
    }

    /**
     * Saves the metadata first to get a guid, then uploads the content under that guid, so the
     * server holds a complete item.
     */
    private String putRemoteItem(String name, byte[] content) throws Exception {
        String guid = putRemoteMetadata(configuration, name, content.length);
        new SapiSyncHandler(configuration).uploadItemContent("picture", "pictures", guid,
                new ByteArrayInputStream(content), content.length, null);
        return guid;
    }

    /** Saves the metadata of a picture on the server, without its content, and returns its id */
    public static String putRemoteMetadata(Configuration configuration, String name, long size) throws Exception {
        // Only name, size and image/jpeg mimetype are set; the returned remoteKey is the server
        // guid.
        MediaJSONObject json = new MediaJSONObject();
        json.setName(name);
        json.setSize(size);
        json.setMimetype("image/jpeg");
        return new SapiSyncHandler(configuration)
                .saveItemMetadata(new MediaSyncItem("0", "image/jpeg", 'N', null, json), "picture").remoteKey;
    }

    public static MediaJSONObject remoteItem(Configuration configuration, String guid) throws Exception {
        JSONArray ids = new JSONArray();
        ids.put(guid);
        // Fetches the one item with this guid and wraps the first entry of the reply.
        JSONArray items = new SapiSyncHandler(configuration).getItems("picture", "pictures", ids, null, null, null).items;
        return new MediaJSONObject(items.getJSONObject(0));
    }
}
