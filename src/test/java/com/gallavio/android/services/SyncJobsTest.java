/*
 * Exercises the background sync jobs of a logged-in app against a stub SAPI server, with
 * Robolectric standing in for the device. setUp mounts external storage and creates the
 * DCIM/Camera folder before logging in. It then builds one AutoSyncService whose onStartCommand
 * the tests call by hand, because Robolectric only queues started-service intents.
 * runServiceRequests drains that queue and feeds each request to the service, except START_SYNC
 * ones, which it keeps in syncRequests for nextSyncRequest to hand out in arrival order. Results
 * are read from those intents, the pictures metadata table, bus messages and SAPI queries, while
 * await idles the main looper until a value appears.
 */
package com.gallavio.android.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.ItemScreensTest;
import com.gallavio.android.source.media.MediaIntentReceiver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.media.file.AndroidFileObserver;
import com.gallavio.androidsync.R;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.gallavio.android.activities.AndroidDisplayManagerTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync engine and its background services, for a logged-in user of the SAPI server
 * replacement: automatic upload of new local media, scheduled sync, sync on connectivity
 * change, server labels and folders, rescan on mount and the bandwidth saver.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to a server of its own that the
     * app was logged in against.
     */
    private SapiServer server;
    private AppInitializer app;
    private Application application;
    private MediaSourcePlugin pictures;
    private File camera;
    /**
     * The single service instance that every intent drained by runServiceRequests is delivered to;
     * its private fileObservers table is read by reflection in newCameraPicture.
     */
    private AutoSyncService service;

    @Before
    public void setUp() throws Exception {
        // Storage state and the camera folder are set up before initLoggedIn, so the app's start
        // already finds the storage mounted and the folder present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        server = new SapiServer(0, "ann:secret");
        server.start();
        application = RuntimeEnvironment.getApplication();
        app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        // The source fetched by id 16 is cast to MediaSourcePlugin; the tests use its metadata
        // table, sync source, labels and config as "the pictures".
        pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        // create() only runs onCreate; commands reach this instance solely through explicit
        // onStartCommand calls in the helpers and tests.
        service = Robolectric.buildService(AutoSyncService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewCameraPictureJoinsTheDigitalLifeAndIsPushed() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(0);
        File picture = newCameraPicture("new.jpg");

        // The item is already in the metadata table and local-only right after the observer event,
        // before any sync has run.
        assertTrue(MediaMetadataUtils.isLocalOnlyItem(
                MediaMetadataUtils.findItemForLocalFile(picture, pictures.getMetadataTable())));
        // The observer event is what queued this START_SYNC request; nextSyncRequest first drains
        // the queue so that it can be found.
        Intent push = nextSyncRequest();
        assertEquals("push", push.getStringExtra(AutoSyncService.SYNC_MODE));
        assertArrayEquals(new int[] {16}, push.getIntArrayExtra(AutoSyncService.SOURCES_ID));
        // The expected delay comes from the customization; getIntExtra's default of 0 means a
        // missing extra fails here unless the push delay itself is 0.
        assertEquals(app.getCustomization().getC2SPushDelay(), push.getIntExtra(AutoSyncService.DELAY, 0));
    }

    @Test
    public void theScheduledSyncAlarmSyncsTheSourcesAndIsArmedAgain() throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(connectivity()).setBackgroundDataSetting(true);
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        // The start of the application armed the alarm, in an hour
        assertNull(nextSyncRequest());
        ShadowAlarmManager.ScheduledAlarm alarm = await(() -> alarms.peekNextScheduledAlarm());
        // The period is multiplied out as minutes to milliseconds: a period of 60 gives 60 * 60 *
        // 1000 = 3,600,000 ms, the hour the comment above speaks of.
        long hour = app.getCustomization().getAutoSyncPeriod() * 60 * 1000;
        // A one-minute tolerance covers the time between arming at start-up and this check.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - hour) < 60000);

        network(true, false, false);
        AppInitializerTest.RefreshRecorder recorder = new AppInitializerTest.RefreshRecorder();
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            // Firing the alarm sends its pending intent; idling the main looper lets the receiver
            // run and queue the scheduled sync request.
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            Intent sync = nextSyncRequest();
            assertEquals("scheduled", sync.getStringExtra(AutoSyncService.SYNC_MODE));
            // Delivered by hand because Robolectric does not run a started service; the recorder
            // then waits for the refresh this request starts.
            service.onStartCommand(sync, 0, 1);
            recorder.awaitEnd();
        } finally {
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
        // containsAll rather than an exact list, so other events recorded along the way do not
        // fail the check.
        assertTrue(recorder.events.containsAll(Arrays.asList("start 16", "end 16", "END scheduled")));
        // and the next sync is armed again
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);
    }

    @Test
    public void aConnectionBackOnWiFiPushesTheSourcesWithNewItems() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(1);
        newCameraPicture("a.jpg");
        // Discards the push request made by the camera picture itself, so the null check below
        // only sees what the broadcast caused.
        nextSyncRequest();

        // Wi-Fi only: mobile data starts nothing
        network(false, true, false);
        // With saver status 1 and only mobile data connected, the broadcast must queue no sync
        // request.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextSyncRequest());

        // Once Wi-Fi is active, the same broadcast pushes the source that still has the new
        // picture.
        network(true, false, false);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = nextSyncRequest();
        assertEquals("push", push.getStringExtra(AutoSyncService.SYNC_MODE));
        assertArrayEquals(new int[] {16}, push.getIntArrayExtra(AutoSyncService.SOURCES_ID));
    }

    @Test
    public void aConnectivityChangeDuringASyncLeavesTheSyncsChangesAlone() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(0);
        File a = newCameraPicture("a.jpg");
        File b = newCameraPicture("b.jpg");
        // Every tracker call goes through this one worker thread, while the connectivity broadcast
        // is handled on the main looper in between.
        ExecutorService syncThread = Executors.newSingleThreadExecutor();
        try {
            ChangesTracker tracker = ((TrackableSyncSource) pictures.getSyncSource()).getTracker();
            // Waiting on get() ensures the tracker has begun before the broadcast is sent, so the
            // connectivity change really falls inside the sync.
            syncThread.submit(() -> tracker.begin(202, false)).get();

            network(true, false, false);
            application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            Vector<Object> keys = syncThread.submit(() -> {
                Vector<Object> newKeys = new Vector<Object>();
                for (Enumeration<?> e = tracker.getNewItems(); e.hasMoreElements(); ) {
                    newKeys.add(e.nextElement());
                }
                // The count the tracker reports has to match the number of keys it enumerates.
                assertEquals(newKeys.size(), tracker.getNewItemsCount());
                tracker.end();
                return newKeys;
            }).get();
            // Keys are compared as strings, as the tracker returns them; the new items must be
            // exactly the two pictures, with nothing dropped or added by the broadcast.
            Table metadata = pictures.getMetadataTable();
            assertEquals(new HashSet<Object>(Arrays.asList(
                    String.valueOf(MediaMetadataUtils.findItemForLocalFile(a, metadata).getKey()),
                    String.valueOf(MediaMetadataUtils.findItemForLocalFile(b, metadata).getKey()))),
                    new HashSet<Object>(keys));
        } finally {
            syncThread.shutdown();
        }
    }

    @Test
    public void aRefreshBringsTheServerFoldersAndLabels() throws Exception {
        // Each SAPI save returns a data object whose id is the server GUID, which the following
        // saves use to link picture to folder and label to picture.
        String folder = sapi("media/folder", "save", "{\"data\":{\"name\":\"Trips\"}}").getString("id");
        String picture = sapi("media/picture", "save", "{\"data\":{\"name\":\"beach.jpg\",\"size\":0,"
                + "\"mimetype\":\"image/jpeg\",\"folder\":\"" + folder + "\"}}").getString("id");
        sapi("label", "save", "{\"data\":{\"name\":\"Trip\",\"type\":\"picture\",\"items\":[\"" + picture + "\"]}}");

        syncNow();

        Folders folders = app.getSourcePluginManager().getFoldersSource().getFolders();
        // The local folder id is found through the server GUID, then used to check both the
        // folder's name and the picture's parent.
        long folderId = folders.retrieveFolderIdFromGuid(folder);
        assertEquals("Trips", folders.retrieveFolder(folderId).getName());
        Tuple item = MediaMetadataUtils.findItemWithValue("guid", picture, pictures.getMetadataTable());
        assertEquals(folderId, (long) MediaMetadataUtils.getItemLongValue("parent_folder_id", item));
        Vector<Label> labels = pictures.getLabelsForSource();
        assertEquals(1, labels.size());
        // The display name carries the label's item count in parentheses: one picture gives "Trip
        // (1)".
        assertEquals("Trip (1)", labels.elementAt(0).getDisplayName());
    }

    @Test
    public void aSyncNowThatUploadsAndDownloadsSaysSoInItsSummaryAndTheHistory() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(0);
        newCameraPicture("one.jpg");
        newCameraPicture("two.jpg");
        // This picture exists only on the server before the sync.
        sapi("media/picture", "save", "{\"data\":{\"name\":\"beach.jpg\",\"size\":0,\"mimetype\":\"image/jpeg\"}}");
        NotificationStorage history = NotificationStorage.getInstance();
        // Reset so the most recent notification is the one written by this sync.
        history.reset();

        syncNow();
        // Two local pictures uploaded plus the one already on the server give 3.
        assertEquals(3, serverPictures());
        String summary = history.getMostRecentNotification().getDetailedMessage();
        // Direction is counted from both sides: the two camera pictures are added online and the
        // server picture is added on this device.
        assertTrue(summary, summary.contains("pictures added online: 2"));
        assertTrue(summary, summary.contains("pictures added on this device: 1"));
    }

    @Test
    public void aMountedStorageIsRescannedIntoTheDigitalLife() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(0);
        // The first scan of the login is over: later scans take new pictures in
        ((MediaSourcePluginConfig) pictures.getConfig()).setFirstScanDone(true);
        File old = writeFile(new File(camera, "old.jpg"));
        // (the monitors that the application asked for at start are left out: only the rescan counts)
        while (shadowOf(application).getNextStartedService() != null) {
        }
        mount();
        Table metadata = pictures.getMetadataTable();
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(old, metadata));
        // The rescan also asks again for monitoring of the camera folder.
        assertNotNull(monitorRequest());

        // A picture gone while the storage was away leaves, a new one comes in
        assertTrue(old.delete());
        File fresh = writeFile(new File(camera, "fresh.jpg"));
        mount();
        // The second rescan removes the item of the file deleted in between and adds the new one.
        assertNull(MediaMetadataUtils.findItemForLocalFile(old, metadata));
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(fresh, metadata));
    }

    @Test
    public void onMobileDataTheUploadWaitsForConfirmation() throws Exception {
        app.getConfiguration().setBandwidthSaverStatus(1);
        network(false, true, false);
        // Files are written without observer events, so nothing is uploaded until the screen asks
        // for it.
        writeFile(new File(camera, "one.jpg"));
        writeFile(new File(camera, "two.jpg"));
        // MediaStore queries during the test are answered by ItemScreensTest.DeviceProvider.
        Robolectric.setupContentProvider(ItemScreensTest.DeviceProvider.class, MediaStore.AUTHORITY);

        app.getDisplayManager().showScreen(11, pictures);
        // Robolectric records the started activity without launching it, so its intent is taken
        // here and the activity is built and set up by hand.
        Intent intent = await(() -> shadowOf(application).getNextStartedActivity());
        final AndroidSelectiveUploadScreen screen = Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                intent).setup().get();
        // Waits for the action mode to exist and the progress view to be hidden; the conditional
        // turns false into null, which await treats as not yet.
        await(() -> screen.getActionMode() != null
                && screen.findViewById(R.id.selectiveupload_progress).getVisibility() != View.VISIBLE ? true : null);
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_multiselect_selectall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.selectiveupload_btnupload).performClick();

        // On mobile data with saver status 1, the upload button opens a dialog instead of
        // uploading.
        final Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        String cont = app.getLocalization().getLanguage("dialog_network_usage_warning_answer_continue");
        assertNotNull(find(dialog.getWindow().getDecorView(),
                app.getLocalization().getLanguage("dialog_network_usage_warning_answer_cancel")));
        // Nothing has reached the server while the dialog is still open.
        assertEquals(0, serverPictures());
        find(dialog.getWindow().getDecorView(), cont).performClick();
        // Only after "continue" are both pictures uploaded.
        await(() -> serverPictures() == 2 ? true : null);
    }

    // ------------------------------------------------------------ helpers

    /** Syncs the pictures as "Sync now" does and waits for the end of the sync */
    private void syncNow() throws Exception {
        // The recorder is registered before the refresh starts so no event is missed, and it is
        // unregistered in finally even when waiting fails.
        AppInitializerTest.RefreshRecorder recorder = new AppInitializerTest.RefreshRecorder();
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            app.getController().getRefreshTrigger().start("manual", AppInitializerTest.sources(app, 16));
            recorder.awaitEnd();
        } finally {
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
    }

    /**
     * Takes a picture with the camera: the monitors that the picture source asked for at start
     * are set up by the sync service, and the file system reports the written file.
     */
    private File newCameraPicture(String name) throws Exception {
        // Delivering queued requests first lets the service create the observers that the picture
        // source asked for at start.
        runServiceRequests();
        // fileObservers is keyed by absolute folder path, so the camera folder's observer is
        // looked up by that path once it exists.
        Field field = AutoSyncService.class.getDeclaredField("fileObservers");
        field.setAccessible(true);
        final Hashtable<?, ?> observers = (Hashtable<?, ?>) field.get(service);
        AndroidFileObserver observer = await(() -> (AndroidFileObserver) observers.get(camera.getAbsolutePath()));
        File picture = writeFile(new File(camera, name));
        // The event is sent directly, with the file name relative to the watched folder as
        // FileObserver reports it, after the file is fully written and closed.
        observer.onEvent(FileObserver.CLOSE_WRITE, name);
        return picture;
    }

    /** The sync requests left aside by runServiceRequests, then the ones made since */
    private final Vector<Intent> syncRequests = new Vector<Intent>();

    /**
     * Hands the requests made to the sync service to it, except the sync requests, which are kept.
     */
    private void runServiceRequests() {
        Intent request;
        while ((request = shadowOf(application).getNextStartedService()) != null) {
            // Requests are told apart by their OPERATION extra; any operation other than
            // START_SYNC goes to the service at once.
            if (AutoSyncService.START_SYNC.equals(request.getStringExtra(AutoSyncService.OPERATION))) {
                syncRequests.add(request);
            } else {
                service.onStartCommand(request, 0, 1);
            }
        }
    }

    private Intent nextSyncRequest() {
        runServiceRequests();
        // Returns null when no sync request was made, which the tests use to assert that nothing
        // was started.
        return syncRequests.isEmpty() ? null : syncRequests.remove(0);
    }

    /** The next request to monitor the camera folder */
    private Intent monitorRequest() {
        Intent request;
        // Consumes the queue until a match, discarding requests that do not match; the operation
        // is checked first, so the directories are read only from monitoring requests.
        while ((request = shadowOf(application).getNextStartedService()) != null) {
            String[] dirs = request.getStringArrayExtra(AutoSyncService.DIRECTORIES);
            if (AutoSyncService.START_MONITORING_DIRECTORIES.equals(request.getStringExtra(AutoSyncService.OPERATION))
                    && Arrays.asList(dirs).contains(camera.getAbsolutePath())) {
                return request;
            }
        }
        return null;
    }

    /** Mounts the external storage again and waits for the rescan of the pictures */
    private void mount() throws Exception {
        // A one-element array lets the anonymous handler set the flag that the await below reads.
        final boolean[] done = new boolean[1];
        BusMessageHandler scanEnd = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                ScanMessage scan = (ScanMessage) message;
                // Only a completed scan of the pictures plugin counts; scans of other sources are
                // ignored.
                if (scan.getCode() == ScanMessage.SCAN_COMPLETED && scan.getSourcePlugin() == pictures) {
                    done[0] = true;
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        BusService.registerMessageHandler(ScanMessage.class, scanEnd);
        try {
            // (Robolectric matches no manifest receiver to a broadcast with data: the system's part)
            new MediaIntentReceiver().onReceive(application, new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(Environment.getExternalStorageDirectory())));
            // await idles the main looper until the scan has ended or 30 seconds pass.
            await(() -> done[0] ? true : null);
        } finally {
            BusService.unregisterMessageHandler(ScanMessage.class, scanEnd);
        }
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * Sets the device's connections; the active one is Wi-Fi if connected, else mobile data.
     */
    public static void network(boolean wifi, boolean mobile, boolean roaming) {
        // For example, network(false, true, false) makes mobile the active network with Wi-Fi
        // disconnected, and network(false, false, x) leaves no active network at all.
        ShadowConnectivityManager cm = shadowOf(connectivity());
        NetworkInfo w = info(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo m = info(ConnectivityManager.TYPE_MOBILE, mobile);
        // Roaming is set on the mobile network only.
        m.setRoaming(roaming);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        cm.setActiveNetworkInfo(wifi ? w : mobile ? m : null);
    }

    private static NetworkInfo info(int type, boolean connected) {
        // The connected flag drives both the detailed state and the isConnected value; the network
        // is always marked available, with subtype 0.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    private static File writeFile(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is the file's own name, so "new.jpg" writes 7 bytes; the stream is
            // closed before returning, so callers only see complete files.
            out.write(file.getName().getBytes("UTF-8"));
        }
        return file;
    }

    private JSONObject sapi(String name, String action, String body) throws Exception {
        // Posts the JSON body to the given SAPI name and action and returns only the response's
        // "data" object.
        return new SapiHandler(app.getConfiguration().getSyncUrl(), app.getConfiguration().getCredentialsProvider())
                .query(name, action, null, null, new JSONObject(body), "POST").getJSONObject("data");
    }

    private int serverPictures() throws Exception {
        // Counts the entries of the "pictures" array that a GET of media/picture returns.
        return new SapiHandler(app.getConfiguration().getSyncUrl(), app.getConfiguration().getCredentialsProvider())
                .query("media/picture", "get", null, null, null, "GET").getJSONObject("data")
                .getJSONArray("pictures").length();
    }

    /**
     * Runs the main looper until the value is there (at most 30 seconds) and returns it.
     */
    public static <T> T await(Callable<T> value) throws Exception {
        // The value is tried before any idling, so one that is already there returns at once; a
        // Callable yielding false counts as a value, hence the "? true : null" conditionals at the
        // call sites.
        long end = System.currentTimeMillis() + 30000;
        T result;
        while ((result = value.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives background threads time to progress between polls of the main
            // looper.
            Thread.sleep(50);
        }
        assertNotNull("nothing after waiting", result);
        return result;
    }
}
