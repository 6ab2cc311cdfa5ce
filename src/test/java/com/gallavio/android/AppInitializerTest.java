/*
 * Robolectric tests of the app's start against a local SapiServer stub. One test checks that
 * initialization starts AutoSyncService, which then shows a foreground notification. The other
 * checks that a push sync requested through AutoSyncServiceHandler runs through that service and
 * posts refresh messages on the bus in order. The public static helpers initLoggedIn, sources and
 * RefreshRecorder are reused by other test classes to get a logged-in app, to pick sources by id,
 * and to record and await refresh events.
 */
package com.gallavio.android;

import android.app.Application;
import android.content.Intent;

import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.sync.BasicCredentials;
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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the application and of its sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    private SapiServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and every URL is built from server.getPort(), so no test depends on a
        // fixed port; the credentials match the ones the tests log in with.
        server = new SapiServer(0, "ann:secret");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsTheApplicationAndItsSyncService() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppInitializer app = initLoggedIn(server, "ann", "secret");
        assertNotNull(app.getController().getAppFlowNavigator());

        // getNextStartedService removes the intent from the queue, so the first service started by
        // the initialization must be the sync service, with its canonical name as the action.
        Intent start = shadowOf(application).getNextStartedService();
        assertEquals(AutoSyncService.class.getCanonicalName(), start.getAction());
        // Robolectric does not run a started service by itself: the intent is delivered by hand,
        // through onCreate and then onStartCommand with flags 0 and start id 1.
        AutoSyncService service = Robolectric.buildService(AutoSyncService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPushSyncGoesThroughTheSyncService() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppInitializer app = initLoggedIn(server, "ann", "secret");
        RefreshRecorder recorder = new RefreshRecorder();
        // The recorder is registered before the sync is requested so the first START message is
        // not missed.
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            new AutoSyncServiceHandler(application).startSync("push", sources(app, 16));
            Intent request = shadowOf(application).getNextStartedService();
            // Skips the other service intents already queued, such as the one from the
            // initialization, until the one whose OPERATION extra is START_SYNC.
            while (!AutoSyncService.START_SYNC.equals(request.getStringExtra(AutoSyncService.OPERATION))) {
                request = shadowOf(application).getNextStartedService();
            }
            Robolectric.buildService(AutoSyncService.class, request).create().startCommand(0, 1);

            recorder.awaitEnd();
            // A single source gives one start/end pair nested between START and END of the "push"
            // sync type.
            assertEquals(Arrays.asList("START push", "start 16", "end 16", "END push"), recorder.events);
        } finally {
            // The bus is reached through a static instance, so a registration left behind would
            // keep recording messages from later tests.
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
    }

    // ------------------------------------------------------------ helpers shared with other tests

    /**
     * Initializes the application afresh (the singleton outlives a test) with a user logged in
     * to the given server.
     */
    public static AppInitializer initLoggedIn(SapiServer server, String user, String password) throws Exception {
        // getDeclaredField reaches the static field whatever its access, and setAccessible lets
        // the write through; setting it to null makes the next AppInitializer.i call build a new
        // instance.
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppInitializer app = AppInitializer.i(RuntimeEnvironment.getApplication());
        Configuration configuration = app.getConfiguration();
        // Points the sync URL at the stub on its actual port, with the /sync path.
        configuration.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password));
        // Clears the pending credentials check; AccountJobsTest sets it back to true when it wants
        // the login screen to run the check.
        configuration.setCredentialsCheckPending(false);
        // Persists the URL, credentials and flag before returning the app.
        configuration.save();
        return app;
    }

    public static Vector<SourcePlugin> sources(AppInitializer app, int... ids) {
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        for (int id : ids) {
            sources.addElement(app.getSourcePluginManager().getSource(id));
        }
        return sources;
    }

    /**
     * Records the refresh events: "START type", "start id", "end id", "CANCEL", "END type".
     */
    public static class RefreshRecorder implements BusMessageHandler {

        /**
         * Vector is synchronized, so the list can be read by the test while the sending thread
         * appends to it.
         */
        public final Vector<String> events = new Vector<String>();
        /**
         * Counted down on the first END; its count of 1 makes any later END a no-op.
         */
        private final CountDownLatch end = new CountDownLatch(1);
        private String trigger;
        private Runnable action;

        /**
         * Sets the one event that runs an action; a later call replaces the earlier one. For
         * example, onEvent("start 16", r) runs r on the sending thread right after "start 16" is
         * recorded.
         */
        public void onEvent(String event, Runnable action) {
            this.trigger = event;
            this.action = action;
        }

        public void receiveMessage(BusMessage message) {
            // The cast relies on the recorder being registered only for RefreshMessage.class.
            RefreshMessage rm = (RefreshMessage) message;
            String event;
            // Both SOURCE_SUCCESS and SOURCE_FAILURE become "end id", so the events check order
            // but not outcome; any other code returns before recording or counting down.
            switch (rm.getCode()) {
                case RefreshMessage.START: event = "START " + rm.getSyncType(); break;
                case RefreshMessage.END: event = "END " + rm.getSyncType(); break;
                case RefreshMessage.USER_CANCEL: event = "CANCEL"; break;
                case RefreshMessage.SOURCE_START: event = "start " + rm.getSourcePlugin().getId(); break;
                case RefreshMessage.SOURCE_SUCCESS:
                case RefreshMessage.SOURCE_FAILURE: event = "end " + rm.getSourcePlugin().getId(); break;
                default: return;
            }
            events.add(event);
            if (event.equals(trigger)) {
                action.run();
            }
            // Counting down after the event is added guarantees that awaitEnd sees "END ..." in
            // the list.
            if (rm.getCode() == RefreshMessage.END) {
                end.countDown();
            }
        }

        /**
         * Handling on the sending thread keeps the events in the order they were sent.
         */
        public boolean runOnSeparateThread() {
            return false;
        }

        /**
         * Waits up to 30 seconds for END and puts the events recorded so far in the failure
         * message.
         */
        public void awaitEnd() throws InterruptedException {
            assertTrue("refresh not ended: " + events, end.await(30, TimeUnit.SECONDS));
        }
    }
}
