/*
 * Drives RefreshTrigger against a stub SAPI server and checks the order of refresh events recorded
 * from the bus. setUp logs in and registers a recorder whose events read "START mode", "start id",
 * "end id", "CANCEL" and "END mode"; awaitEnd blocks until the refresh ends. The tests cover
 * sources refreshed one after another, a cancel mid-refresh together with its status bar
 * notifications, and a scheduled refresh held back by the bandwidth saver that resumes as a push
 * once Wi-Fi connects.
 */
package com.gallavio.client.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.ConnectivityChangedReceiver;
import com.gallavio.android.ExtendedAndroidCustomization;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The refresh of sources against the SAPI server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTriggerTest {

    private SapiServer server;
    private AppInitializer app;
    private AppInitializerTest.RefreshRecorder recorder;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "ann:secret");
        server.start();
        app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        recorder = new AppInitializerTest.RefreshRecorder();
        // Registered before any test starts a refresh so its START event is caught, and
        // unregistered in tearDown so the handler does not outlive the test.
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
    }

    @After
    public void tearDown() {
        BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        server.stop();
    }

    @Test
    public void refreshesTheSourcesOneAfterTheOther() throws Exception {
        RefreshTrigger trigger = app.getController().getRefreshTrigger();
        trigger.start("manual", AppInitializerTest.sources(app, 16, 128));

        recorder.awaitEnd();
        // The exact order shows that source 128 starts only after source 16 has ended.
        assertEquals(Arrays.asList("START manual", "start 16", "end 16", "start 128", "end 128", "END manual"),
                recorder.events);
        assertFalse(trigger.isRefreshInProgress());
    }

    @Test
    public void aCancelledRefreshSkipsTheSourcesLeft() throws Exception {
        final RefreshTrigger trigger = app.getController().getRefreshTrigger();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        final Vector<Notification> shown = new Vector<Notification>();
        // As after a login (a logout in an earlier test of this JVM leaves them off)
        app.getController().getNotificationController().enableNotifications();
        // The callback runs when "start 16" is recorded, so it sees the in-progress notification,
        // cancels, then sees the cancelling one, all while source 16 is refreshing.
        recorder.onEvent("start 16", new Runnable() {
            public void run() {
                shown.add(notifications.getNotification(NotificationController.NOTIFICATION_ID_REFRESH_IN_PROGRESS));
                trigger.cancelSync();
                shown.add(notifications.getNotification(NotificationController.NOTIFICATION_ID_REFRESH_CANCELING));
            }
        });
        trigger.start("manual", AppInitializerTest.sources(app, 16, 128));

        recorder.awaitEnd();
        // Source 16 still reports its end after the cancel, while source 128 never starts.
        assertEquals(Arrays.asList("START manual", "start 16", "CANCEL", "end 16", "END manual"), recorder.events);
        assertFalse(trigger.isRefreshInProgress());
        // The status bar showed the refresh, then its cancelling, and shows neither once it ended
        assertNotNull(shown.get(0));
        assertNotNull(shown.get(1));
        // After the end, neither notification is left in the status bar.
        assertNull(notifications.getNotification(NotificationController.NOTIFICATION_ID_REFRESH_IN_PROGRESS));
        assertNull(notifications.getNotification(NotificationController.NOTIFICATION_ID_REFRESH_CANCELING));
    }

    @Test
    public void aScheduledRefreshHeldBackByTheSaverResumesOnWiFi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(cm).setBackgroundDataSetting(true);
        // Wi-Fi only, while the phone is on mobile data
        app.getConfiguration().setBandwidthSaverStatus(1);
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        // The customization option that lets media sources resume what the saver held back
        Field customization = SourcePlugin.class.getDeclaredField("customization");
        customization.setAccessible(true);
        customization.set(pictures, new ExtendedAndroidCustomization() {
            public boolean useBandwidthSaverMedia() {
                return true;
            }
        });
        app.getController().getRefreshTrigger().start("scheduled", AppInitializerTest.sources(app, 16));
        recorder.awaitEnd();
        // No start or end for source 16: the refresh is held back, and the plugin config records
        // "scheduled" as the pending sync type.
        assertEquals(Arrays.asList("START scheduled", "END scheduled"), recorder.events);
        assertEquals("scheduled", pictures.getConfig().getPendingSyncType());

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is made both connected and active before the receiver runs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The receiver is invoked directly and queues service requests, which are read back from
        // the shadow application.
        new ConnectivityChangedReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Requests with an operation other than START_SYNC are skipped until the sync request is
        // found.
        while (!AutoSyncService.START_SYNC.equals(request.getStringExtra(AutoSyncService.OPERATION))) {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        AppInitializerTest.RefreshRecorder resumed = new AppInitializerTest.RefreshRecorder();
        BusService.registerMessageHandler(RefreshMessage.class, resumed);
        try {
            // A fresh service is built with the request and its start command run, as the system
            // would when starting it.
            Robolectric.buildService(AutoSyncService.class, request).create().startCommand(0, 1);
            resumed.awaitEnd();
        } finally {
            BusService.unregisterMessageHandler(RefreshMessage.class, resumed);
        }
        // The held-back refresh resumes in "push" mode and refreshes source 16; the pending sync
        // type is cleared once it has run.
        assertEquals(Arrays.asList("START push", "start 16", "end 16", "END push"), resumed.events);
        assertNull(pictures.getConfig().getPendingSyncType());
    }
}
