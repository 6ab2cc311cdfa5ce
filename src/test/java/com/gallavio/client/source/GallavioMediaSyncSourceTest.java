package com.gallavio.client.source;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.LabelFilter;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.PictureMetadata;
import com.gallavio.client.source.order.CreationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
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

/**
 * The picture sync source against the SAPI server replacement, and the labels it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class GallavioMediaSyncSourceTest {

    private SapiServer server;
    private Configuration configuration;
    private MediaMetadata metadata;
    private Table table;
    private LabelMembership membership;
    private Labels labels;
    private MediaTracker tracker;
    private GallavioMediaSyncSource source;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "ann:secret");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(context, "source-test.db");
        configuration = new AndroidConfiguration(context, new AndroidCustomization());
        configuration.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("ann", "secret"));

        SourcePlugin plugin = new TestPlugin();
        metadata = new PictureMetadata(plugin);
        table = metadata.getMetadataTable();
        membership = new LabelMembership(plugin);
        labels = new Labels();
        SourceConfig sc = new SourceConfig("pictures", "application/*", "picture");
        sc.setSyncAnchor(new SapiSyncAnchor());
        tracker = new MediaTracker(table, metadata.getExcludedMetadataTable());
        File dir = context.getFilesDir();
        source = new GallavioPictureSyncSource(sc, tracker, dir.getPath(), dir.getPath(), dir.getPath(),
                new Vector<String>(), metadata, labels, membership, new Folders(), null);
        source.setDataTag("pictures");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLocalPictureIsListedAndUploaded() throws Exception {
        byte[] content = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        Long id = addLocalItem("a.jpg", content);

        tracker.begin(202, false);
        assertEquals(1, tracker.getNewItemsCount());
        tracker.end();

        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);

        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        String guid = item.getStringField(table.getColIndexOrThrow("guid"));
        assertEquals(1L, (long) item.getLongField(table.getColIndexOrThrow("synchronized")));
        assertEquals(0L, (long) item.getLongField(table.getColIndexOrThrow("dirty_content")));
        assertEquals(2L, (long) item.getLongField(table.getColIndexOrThrow("upload_content_status")));
        assertFalse(tracker.hasChanges());

        MediaJSONObject remote = remoteItem(guid);
        assertEquals("a.jpg", remote.getName());
        assertTrue(remote.isUploaded());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new HttpDownloader().download(remote.getUrl(), os, null);
        assertArrayEquals(content, os.toByteArray());
    }

    @Test
    public void aRemotePictureIsStoredRemoteOnlyUntilTheServerDeletesIt() throws Exception {
        String guid = putRemoteItem("b.jpg", new byte[4]);

        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);

        String luid = source.getItemLuid(guid);
        assertNotNull(luid);
        Tuple item = MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), table);
        assertTrue(MediaMetadataUtils.isRemoteOnlyItem(item));
        assertEquals(remoteItem(guid).getUrl(), item.getStringField(table.getColIndexOrThrow("item_path")));
        // A remote item is not sent back as a local change
        assertFalse(tracker.hasChanges());

        JSONArray ids = new JSONArray();
        ids.put(guid);
        new SapiSyncHandler(configuration).deleteItems("picture", "pictures", ids);
        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);

        assertNull(MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), table));
        assertNull(MediaMetadataUtils.retrieveItemTuple(Long.valueOf(luid), metadata.getExcludedMetadataTable()));
    }

    @Test
    public void labelMembershipIsKeptInTheTables() throws Exception {
        Long first = addLocalItem("c.jpg", new byte[1]);
        Long second = addLocalItem("d.jpg", new byte[2]);
        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);
        String firstGuid = guidOf(first);
        String secondGuid = guidOf(second);

        // The labels found on the server are stored with the membership of the local items
        Map<Long, String> names = new HashMap<Long, String>();
        names.put(50L, "Trip");
        Map<Long, List<Long>> items = new HashMap<Long, List<Long>>();
        items.put(50L, Arrays.asList(Long.valueOf(firstGuid), Long.valueOf(secondGuid), 777L));
        source.initializeLabels(names, items);
        // A second scan adds nothing
        source.initializeLabels(names, items);

        Label label = storedLabel();
        assertEquals("50", label.getGuid());
        assertEquals(2, new LabelFilter(label, membership).getItemNumber());
        assertEquals(2, countRows(membership.getTable()));

        // A deleted item no longer counts, a removed one leaves the label
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.retrieveItemTuple(second, table), "deleted", 1L, table);
        assertEquals(1, new LabelFilter(label, membership).getItemNumber());
        table.registerObserver(new MetadataLabelsProxy(membership.getTable()));
        MediaMetadataUtils.removeItem(first, table);
        assertEquals(0, new LabelFilter(label, membership).getItemNumber());
        assertEquals(1, countRows(membership.getTable()));

        // The label filtered view of the metadata joins the membership table
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.retrieveItemTuple(second, table), "deleted", 0L, table);
        MediaOrderedView view = new CreationDateOrderedView(table, membership);
        Cursor cursor = (Cursor) view.getRawItems(new String[] {"name"}, null, null, label, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        view.close();
    }

    private Label storedLabel() throws Exception {
        Table t = labels.getTable();
        t.open();
        QueryResult qr = t.query();
        try {
            assertEquals(1, qr.getCount());
            Tuple row = qr.nextElement();
            return new Label((Long) row.getKey(), row.getStringField(t.getColIndexOrThrow("guid")),
                    row.getStringField(t.getColIndexOrThrow("name")));
        } finally {
            qr.close();
            t.close();
        }
    }

    private int countRows(Table t) throws Exception {
        t.open();
        QueryResult qr = t.query();
        try {
            return qr.getCount();
        } finally {
            qr.close();
            t.close();
        }
    }

    /**
     * Adds a local item as the media scanner does.
     */
    private Long addLocalItem(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content);
        fos.close();
        Tuple item = table.createNewRow();
        item.setField(table.getColIndexOrThrow("name"), name);
        item.setField(table.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        item.setField(table.getColIndexOrThrow("item_remote_url"), "");
        item.setField(table.getColIndexOrThrow("thumbnail_path"), "");
        item.setField(table.getColIndexOrThrow("preview_path"), "");
        item.setField(table.getColIndexOrThrow("size"), file.length());
        item.setField(table.getColIndexOrThrow("mime"), "image/jpeg");
        item.setField(table.getColIndexOrThrow("creation_date"), file.lastModified());
        item.setField(table.getColIndexOrThrow("modification_date"), file.lastModified());
        item.setField(table.getColIndexOrThrow("last_modified"), file.lastModified());
        item.setField(table.getColIndexOrThrow("parent_folder_id"), -1L);
        item.setField(table.getColIndexOrThrow("upload_content_status"), 0L);
        item.setField(table.getColIndexOrThrow("synchronized"), 0L);
        item.setField(table.getColIndexOrThrow("deleted"), 0L);
        item.setField(table.getColIndexOrThrow("dirty"), 1L);
        item.setField(table.getColIndexOrThrow("dirty_content"), 1L);
        item.setField(table.getColIndexOrThrow("item_remote_dirty"), 0L);
        assertTrue(MediaMetadataUtils.addItem(item, table));
        return (Long) item.getKey();
    }

    private String guidOf(Long id) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, table);
        return item.getStringField(table.getColIndexOrThrow("guid"));
    }

    private String putRemoteItem(String name, byte[] content) throws Exception {
        MediaJSONObject json = new MediaJSONObject();
        json.setName(name);
        json.setSize(content.length);
        json.setMimetype("image/jpeg");
        MediaSyncItem item = new MediaSyncItem("0", "image/jpeg", 'N', null, json);
        SapiSyncHandler handler = new SapiSyncHandler(configuration);
        String guid = handler.saveItemMetadata(item, "picture").remoteKey;
        handler.uploadItemContent("picture", "pictures", guid, new java.io.ByteArrayInputStream(content),
                content.length, null);
        return guid;
    }

    private MediaJSONObject remoteItem(String guid) throws Exception {
        JSONArray ids = new JSONArray();
        ids.put(guid);
        JSONArray items = new SapiSyncHandler(configuration).getItems("picture", "pictures", ids, null, null, null).items;
        return new MediaJSONObject(items.getJSONObject(0));
    }

    /**
     * The plugin of the test tables: only its tag and metadata are used.
     */
    private class TestPlugin extends SourcePlugin {

        TestPlugin() {
            super(16, "pictures");
        }

        public Table getMetadataTable() {
            return metadata.getMetadataTable();
        }

        protected SourceConfig createSourceConfig() {
            return null;
        }

        protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sourceConfig) {
            return null;
        }

        protected SyncSource setupSyncSource(SourceConfig sourceConfig) {
            return null;
        }

        public MediaOrderedView createSummaryMediaOrderedView(Table md) {
            return null;
        }

        public MediaOrderedView createDetailedMediaOrderedView(Table md) {
            return null;
        }

        public void startFileStorageMonitorForDirectory(String directory) {
        }

        public void startFileStorageMonitorForItems(Collection<Tuple> items) {
        }
    }
}
