/*
 * Robolectric tests of the main screen for user ann against the SapiServer stub, starting past the
 * first run. The first test puts one labelled picture on the server and two files in the camera
 * directory, then scans them. It then opens home, checks one summary bar per visible source, syncs
 * through AutoSyncService, and checks the three pictures on the server and in the pictures tab,
 * then filters them by the label. The second test opens each side-menu screen. The open helper
 * follows the activities the app starts and keeps each one in the started list, so later starts
 * can be found on any of them.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.activities.view.AndroidSourceThumbnailsView;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.gallavio.android.activities.StartupJobsTest.sapi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, for a user already logged in with two pictures on the device and one in the
 * cloud, against the SAPI server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMainScreenTest {

    private SapiServer server;
    private AppInitializer app;
    private Application application;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "ann:secret");
        server.start();
        application = RuntimeEnvironment.getApplication();
        app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        // pastFirstRun returns the configuration, which is saved so the home screen goes straight
        // to the main screen.
        JobsTestBase.pastFirstRun(app.getConfiguration()).save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsTheSourcesSyncsAndShowsThePictures() throws Exception {
        // Creates a cloud-only picture of size 0; its returned id is used as the label's item.
        String cloudId = sapi(server, "ann", "media/picture", "save",
                "{\"data\":{\"name\":\"cloud.jpg\",\"size\":0,\"mimetype\":\"image/jpeg\"}}").getJSONObject("data").getString("id");
        // The label "Trip" holds only the cloud picture, so filtering by it later leaves one
        // picture.
        sapi(server, "ann", "label", "save", "{\"data\":{\"name\":\"Trip\",\"type\":\"picture\",\"items\":[" + cloudId + "]}}");
        // Marks external storage as mounted before writing the two pictures under its DCIM/Camera
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] { "a.jpg", "b.jpg" }) {
            try (OutputStream out = new FileOutputStream(new File(camera, name))) {
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The device's pictures were scanned at login, as the login does
        final MediaSourcePlugin pictures = (MediaSourcePlugin) app.getSourcePluginManager().getSource(16);
        // The latch is released on SCAN_COMPLETED; the handler runs on the sending thread and is
        // registered before the scan starts so the message cannot be missed.
        final CountDownLatch scanned = new CountDownLatch(1);
        BusMessageHandler scanEnd = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                if (((ScanMessage) message).getCode() == ScanMessage.SCAN_COMPLETED) {
                    scanned.countDown();
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        BusService.registerMessageHandler(ScanMessage.class, scanEnd);
        MediaScannerOptions options = new MediaScannerOptions();
        options.scanFromFileSystem = true;
        options.numberOfImportsOnFirstScan = pictures.getNumberOfItemsToImportOnFirstScan();
        pictures.getMediaScanner().scan(options);
        assertTrue(scanned.await(30, TimeUnit.SECONDS));
        // Unregistered so later scans in this test do not reach the spent latch.
        BusService.unregisterMessageHandler(ScanMessage.class, scanEnd);

        final AndroidMainScreen main = openHome();

        // One bar per visible source in the summary
        final List<String> visible = new ArrayList<String>();
        // Collects the labels of the visible sources in the customization's order; that order also
        // sets the tab positions used below.
        for (int id : app.getCustomization().getSourcesOrder()) {
            SourcePlugin source = app.getSourcePluginManager().getSource(id);
            if (app.getController().isVisible(source)) {
                visible.add(source.getLabel());
            }
        }
        assertTrue(visible.contains(pictures.getLabel()));
        // The summary shows one AndroidSourceThumbnailsView per visible source, built
        // asynchronously, so the count is polled.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bars(main).size() == visible.size();
            }
        });

        // Sync now: the sync service uploads the two local pictures
        AppInitializerTest.RefreshRecorder recorder = new AppInitializerTest.RefreshRecorder();
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            // Same flow as in AppInitializerTest: the menu action queues service intents, and the
            // START_SYNC one is delivered by hand.
            main.onOptionsItemSelected(item(main, R.id.menuid_mainscreen_syncnow));
            Intent request = shadowOf(application).getNextStartedService();
            while (!AutoSyncService.START_SYNC.equals(request.getStringExtra(AutoSyncService.OPERATION))) {
                request = shadowOf(application).getNextStartedService();
            }
            Robolectric.buildService(AutoSyncService.class, request).create().startCommand(0, 1);
            recorder.awaitEnd();
        } finally {
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
        // 3 = the cloud picture plus a.jpg and b.jpg uploaded by the sync.
        assertEquals(3, sapi(server, "ann", "media/picture", "get", null).getJSONObject("data")
                .getJSONArray("pictures").length());

        // The pictures tab shows the three pictures
        main.getSupportActionBar().getTabAt(1 + visible.indexOf(pictures.getLabel())).select();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The view may be null or show another source while the tab switch is pending; the
                // check waits for the pictures source with all three items.
                AndroidFullSourceView view = (AndroidFullSourceView) main.getCurrentFullSourceView();
                return view != null && view.getSourcePlugin() == pictures
                        && view.getMetadataAdapter() != null && view.getMetadataAdapter().getCount() == 3;
            }
        });

        // The labels menu lists the source's labels; picking one filters the pictures by it
        main.onOptionsItemSelected(item(main, R.id.menuid_mainscreen_labels));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the labels fragment fills the common container and its list shows
                // the single "Trip" label.
                return main.getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof LabelsFragment
                        && ((ListView) main.findViewById(R.id.labels_list)).getCount() == 1;
            }
        });
        ListView labels = (ListView) main.findViewById(R.id.labels_list);
        // Clicks the first row at position 0, with id 0.
        labels.performItemClick(labels.getChildAt(0), 0, 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                AndroidFullSourceView view = (AndroidFullSourceView) main.getCurrentFullSourceView();
                // Only the cloud picture is in "Trip", so the filtered adapter holds 1 item.
                return view.getController().isFilteredByLabel() && view.getMetadataAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void theSideMenuOpensEachScreen() throws Exception {
        AndroidMainScreen main = openHome();

        // Each tap is followed by open, which fails unless the named screen is the next activity
        // started.
        JobsTestBase.tapSideMenu(main, R.id.menuid_mainscreen_about);
        open(AndroidAboutScreen.class);
        JobsTestBase.tapSideMenu(main, R.id.menuid_mainscreen_debugtool);
        open(AndroidDebugToolScreen.class);
        JobsTestBase.tapSideMenu(main, R.id.menuid_mainscreen_settings);
        open(AndroidSyncSettingsScreen.class);

        JobsTestBase.tapSideMenu(main, R.id.menuid_mainscreen_account);
        Activity account = open(AndroidAccountSettingsScreen.class);
        ((Button) account.findViewById(R.id.accountsettings_btnsubscription)).performClick();
        // The start may be recorded on the activity or on the application; peek leaves it queued
        // so open can still consume it.
        Intent subscription = shadowOf(account).peekNextStartedActivity();
        assertEquals("updatePlan", subscription != null ? subscription.getAction()
                : shadowOf(application).peekNextStartedActivity().getAction());
        open(AndroidChooseSubscriptionScreen.class);
    }

    // ------------------------------------------------------------ helpers

    private AndroidMainScreen openHome() throws Exception {
        // Building the home screen makes the app start the main screen, which open then builds.
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        return (AndroidMainScreen) open(AndroidMainScreen.class);
    }

    /**
     * Builds the activity that the app started last, which must be of the given class.
     */
    private Activity open(Class<? extends Activity> expected) throws Exception {
        // Idles the main looper so pending starts are recorded. It looks at the application first,
        // then at each activity opened so far in order, and the first intent found wins.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(application).getNextStartedActivity();
        for (Activity a : started) {
            if (intent == null) {
                intent = shadowOf(a).getNextStartedActivity();
            }
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        // Kept so that screens started from this activity are found by later calls.
        started.add(activity);
        return activity;
    }

    /**
     * Instance fields are set before any test method runs, so open can use this list although it
     * is declared after it; each test gets its own list.
     */
    private final List<Activity> started = new ArrayList<Activity>();

    private static ActionMenuItem item(Activity activity, int id) {
        // A bare menu item that carries only the id, with group and orders 0 and an empty title.
        return new ActionMenuItem(activity, 0, id, 0, 0, "");
    }

    private static List<View> bars(Activity activity) {
        List<View> bars = new ArrayList<View>();
        collectBars(activity.getWindow().getDecorView(), bars);
        return bars;
    }

    /**
     * Depth-first search that stops at each thumbnails view, so views nested inside one are not
     * counted.
     */
    private static void collectBars(View view, List<View> bars) {
        if (view instanceof AndroidSourceThumbnailsView) {
            bars.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (at most 30 seconds).
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms bound the wait at about 30 seconds. The looper is idled before each
        // check so posted work runs, and the condition is asserted once more after the last sleep.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("condition not met", condition.call());
    }
}
