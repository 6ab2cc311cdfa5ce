/*
 * Runs the SAPI client classes and SapiSyncManager against an in-process SapiServer on a free
 * port. setUp starts the server with two accounts, initializes PlatformEnvironment with a test
 * database, points the configuration's sync URL at the server and logs in as ann. Some tests call
 * SapiSyncHandler and SapiHandler directly to check logins, error codes and resumable uploads and
 * downloads. Others run full syncs of TestSource, an in-memory picture source that records the
 * statuses, additions, deletions and final report a sync produces. Helpers create remote items and
 * fetch their metadata through the same handler, so the server's view can be checked after each
 * sync.
 */
package com.gallavio.sapisync;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.client.BaseSyncSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SAPI client layer and the sync of a source against the SAPI server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SapiSyncTest {

    private SapiServer server;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        // Accounts are given as "user:password". The third field on payer makes its login fail
        // with HTTP-402, as failuresMapToTheirCodes shows.
        server = new SapiServer(0, "ann:secret", "payer:pw:unpaid");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(context, "sapisync-test.db");
        configuration = new AndroidConfiguration(context, new AndroidCustomization());
        // Uses the port the server actually bound, since it was started on port 0.
        configuration.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        loginAs("ann", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Handlers created after this call log in with the new credentials, which is how the same test
     * can switch users.
     */
    private void loginAs(String user, String password) {
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password));
    }

    @Test
    public void loginChecksTheCredentials() {
        // Passes if no SapiException is thrown.
        new SapiSyncHandler(configuration).login();

        loginAs("ann", "wrong");
        // A wrong password maps to the code "HTTP-401".
        assertSapiError("HTTP-401", () -> new SapiSyncHandler(configuration).login());
    }

    @Test
    public void failuresMapToTheirCodes() {
        // A SAPI error answer carries its own code: updating an item the server does not have
        TestItem unknown = new TestItem("1", "ghost.jpg", new byte[1]);
        // The server has no item "999", so its SAPI error answer supplies the code "MED-1004"
        // rather than an HTTP one.
        unknown.setGuid("999");
        assertSapiError("MED-1004", () -> new SapiSyncHandler(configuration).saveItemMetadata(unknown, "picture"));

        loginAs("payer", "pw");
        assertSapiError("HTTP-402", () -> new SapiSyncHandler(configuration).login());

        // In a sync, 402 fails the session as payment required
        TestSource source = new TestSource();
        source.local.put("1", new TestItem("1", "a.jpg", new byte[3]));
        try {
            new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);
            fail("402 expected");
        } catch (SyncException e) {
            // The sync surfaces the 402 as a SyncException, and endSession still runs, so the
            // report below is set.
            assertEquals(402, e.getCode());
        }
        assertEquals(157, source.report.getStatusCode());
    }

    @Test
    public void syncUploadsANewLocalItem() throws Exception {
        TestSource source = new TestSource();
        byte[] content = "hello world".getBytes(StandardCharsets.UTF_8);
        source.local.put("7", new TestItem("7", "a.jpg", content));

        new SapiSyncManager(null, null, configuration).sync(source, 202, false, null);

        // Filled in by setItemsStatus; its remote key locates the item on the server.
        SapiItemStatus status = (SapiItemStatus) source.statuses.get(0);
        assertEquals(200, status.getStatus());
        assertEquals("7", status.getKey());
        JSONObject stored = remoteItem(status.getRemoteItemKey());
        assertEquals("a.jpg", stored.getString("name"));
        // "uploaded" being true shows the content was sent as well as the metadata.
        assertTrue(stored.getBoolean("uploaded"));
        assertEquals(1, source.report.getSentAddNumber());
        // The session moved the upload anchor forward from its initial value.
        assertTrue(((SapiSyncAnchor) source.getSyncAnchor()).getUploadAnchor() > 0);
    }

    @Test
    public void remoteChangesComeBackInASync() throws Exception {
        TestSource source = new TestSource();
        source.local.put("1", new TestItem("1", "mine.jpg", new byte[2]));
        // Created through the handler directly, so this item comes from the server side and is not
        // one the session sends.
        String remoteGuid = putRemoteItem("theirs.jpg", new byte[5]);

        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);
        // The item sent in the session does not come back, neither as a new one nor as a change
        assertEquals(Collections.singletonList("theirs.jpg"), source.added);
        assertEquals(0, source.report.getReceivedReplaceNumber());
        // addItem mapped the remote guid to the local key "r" + guid; the delete sync must report
        // that key.
        String luid = source.guidToKey.get(remoteGuid);
        assertNotNull(luid);

        JSONArray ids = new JSONArray();
        ids.put(remoteGuid);
        new SapiSyncHandler(configuration).deleteItems("picture", "pictures", ids);
        // With no local items left, the second sync sends nothing and only receives the server's
        // deletion.
        source.local.clear();
        new SapiSyncManager(null, null, configuration).sync(source, 200, false, null);
        assertEquals(Collections.singletonList(luid), source.deleted);
        assertEquals(1, source.report.getReceivedDeleteNumber());
    }

    @Test
    public void anInterruptedUploadResumesWhereTheServerStopped() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        SapiSyncHandler handler = new SapiSyncHandler(configuration);
        String guid = handler.saveItemMetadata(new TestItem("1", "b.jpg", content), "picture").remoteKey;
        // The first 4 bytes reached the server before the connection broke
        Vector<String> params = new Vector<String>();
        params.addElement("id=" + guid);
        Hashtable<String, String> headers = new Hashtable<String, String>();
        // Declares bytes 0 to 3 of a 10-byte file and sends just those 4, leaving a partial upload
        // on the server.
        headers.put("Content-Range", "bytes 0-3/10");
        new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider())
            .queryWithStream("media/picture", "upload", params, headers, new ByteArrayInputStream(content, 0, 4), 4);

        final long[] sent = new long[1];
        handler.uploadItemContent("picture", "pictures", guid, new ByteArrayInputStream(content), 10,
            new SapiHandler.SapiQueryListener() {
                public void queryStarted(long totalSize) {
                }
                public void queryProgress(long size) {
                    sent[0] = size;
                }
                public void queryEnded() {
                }
            });

        // The last progress value is 6, so only the bytes after the 4 the server already held were
        // sent.
        assertEquals(6, sent[0]);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Downloading the whole file checks that the two uploads joined into the original ten
        // bytes.
        new HttpDownloader().download(remoteItem(guid).getString("url"), os, null);
        assertArrayEquals(content, os.toByteArray());
    }

    @Test
    public void aDownloadResumesFromThePartialFile() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.UTF_8);
        String url = remoteItem(putRemoteItem("c.jpg", content)).getString("url");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The output already holds the first 4 bytes, which the resume call is told about through
        // its offset argument.
        os.write(content, 0, 4);
        final long[] total = new long[1];
        HttpDownloader downloader = new HttpDownloader();
        downloader.setDownloadListener(new HttpDownloader.DownloadListener() {
            public void downloadStarted(long totalSize) {
                total[0] = totalSize;
            }
            public void downloadProgress(long size) {
            }
            public void downloadEnded(long size) {
            }
        });
        // resume returns the full size 10, and downloadStarted also receives 10, not the 6
        // remaining bytes.
        assertEquals(10, downloader.resume(url, os, 4, null));
        assertEquals(10, total[0]);
        assertArrayEquals(content, os.toByteArray());

        // An expired URL is refused with 403, which makes the app refresh the item metadata
        try {
            // Swaps only the value of the k parameter, so the URL differs from the valid one in
            // that value alone.
            downloader.resume(url.replaceAll("k=[^&]*", "k=expired"), new ByteArrayOutputStream(), 4, null);
            fail("403 expected");
        } catch (ResumeException e) {
            assertEquals(403, e.getHttpError());
        }
    }

    /**
     * Creates the metadata first to obtain a guid, then uploads the content under that guid
     * without a listener.
     */
    private String putRemoteItem(String name, byte[] content) {
        SapiSyncHandler handler = new SapiSyncHandler(configuration);
        String guid = handler.saveItemMetadata(new TestItem("x", name, content), "picture").remoteKey;
        handler.uploadItemContent("picture", "pictures", guid, new ByteArrayInputStream(content), content.length, null);
        return guid;
    }

    /**
     * Fetches the metadata of a single guid and returns the first element of the answer.
     */
    private JSONObject remoteItem(String guid) throws JSONException {
        JSONArray ids = new JSONArray();
        ids.put(guid);
        return new SapiSyncHandler(configuration).getItems("picture", "pictures", ids, null, null, null)
            .items.getJSONObject(0);
    }

    /**
     * Fails if the call returns normally. Any exception other than SapiException propagates and
     * fails the test.
     */
    private static void assertSapiError(String code, Runnable call) {
        try {
            call.run();
            fail(code + " expected");
        } catch (SapiException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * A picture item with a fixed MIME type and last-modified time 0, whose metadata JSON is built
     * from its name and content size.
     */
    private static class TestItem extends SapiSyncItem {
        private final String name;
        private final byte[] content;

        TestItem(String key, String name, byte[] content) {
            super(key, "image/jpeg", 'N', null);
            this.name = name;
            this.content = content;
        }

        public long getContentSize() {
            return content.length;
        }

        public long getLastModified() {
            return 0;
        }

        public String getName() {
            return name;
        }

        public JSONObject getMetadataJSON() throws JSONException {
            MediaJSONObject json = new MediaJSONObject();
            json.setName(name);
            json.setSize(content.length);
            json.setMimetype("image/jpeg");
            return json.toJSONObject();
        }

        /**
         * A new stream on each call, so the content can be read again, as the resume and upload
         * paths do.
         */
        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }
    }

    /**
     * A picture source in memory: the local items to send, and what the syncs did to it.
     */
    private static class TestSource extends BaseSyncSource implements SapiSyncSource {
        /**
         * A LinkedHashMap keeps the order in which items were added when they are offered as new
         * items.
         */
        final Map<String, TestItem> local = new LinkedHashMap<String, TestItem>();
        final Map<String, String> guidToKey = new HashMap<String, String>();
        final List<ItemStatus> statuses = new ArrayList<ItemStatus>();
        final List<String> added = new ArrayList<String>();
        final List<String> deleted = new ArrayList<String>();
        SyncReport report;

        TestSource() {
            super(new SourceConfig("pictures", "image/jpeg", "picture"));
            // A SapiSyncAnchor is set so syncs can record and tests can read the upload anchor.
            getConfig().setSyncAnchor(new SapiSyncAnchor());
            setListener(new BasicSyncListener() {
                // Keeps the report of the latest session so tests can inspect it once sync returns
                // or throws.
                public void endSession(SyncReport r) {
                    report = r;
                }
            });
        }

        protected void initNewItems() {
            // Copies the keys, so clearing local later does not disturb an enumeration already
            // handed out.
            newItems = Collections.enumeration(new ArrayList<String>(local.keySet()));
        }

        /**
         * This source reports no updated or deleted local items; only new ones are sent.
         */
        protected void initAllItems() {
        }

        protected void initUpdItems() {
        }

        protected void initDelItems() {
        }

        protected SyncItem getItemContent(SyncItem item) {
            return local.get(item.getKey());
        }

        public void setItemsStatus(Vector<ItemStatus> itemsStatus) {
            for (ItemStatus status : itemsStatus) {
                statuses.add(status);
                // Maps the server's key back to the local one, which is how getItemLuid recognizes
                // items this source sent; that is why an item sent in a session is not received
                // back.
                guidToKey.put(((SapiItemStatus) status).getRemoteItemKey(), status.getKey());
            }
        }

        public int addItem(SyncItem item) {
            SapiSyncItem sapiItem = (SapiSyncItem) item;
            // Received items get the key "r" + guid; deleteItem later receives this key.
            item.setKey("r" + sapiItem.getGuid());
            guidToKey.put(sapiItem.getGuid(), item.getKey());
            added.add(sapiItem.getName());
            return 0;
        }

        public int updateItem(SyncItem item) {
            return 0;
        }

        public int deleteItem(String key) {
            deleted.add(key);
            return 0;
        }

        public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
                                           JSONObject json, String serverUrl) throws JSONException {
            // Items built from server JSON keep only the name and carry empty content.
            return new TestItem(key, new MediaJSONObject(json).getName(), new byte[0]);
        }

        public String getItemLuid(String guid) {
            // Returns null for a guid the source has never seen.
            return guidToKey.get(guid);
        }

        public String getDataTag() {
            return "pictures";
        }

        public boolean exchangesBinaries() {
            return true;
        }

        public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
        }
    }
}
