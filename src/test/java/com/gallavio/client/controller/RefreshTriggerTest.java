package com.gallavio.client.controller;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        assertEquals(Arrays.asList("START manual", "start 16", "end 16", "start 128", "end 128", "END manual"),
                recorder.events);
        assertFalse(trigger.isRefreshInProgress());
    }

    @Test
    public void aCancelledRefreshSkipsTheSourcesLeft() throws Exception {
        final RefreshTrigger trigger = app.getController().getRefreshTrigger();
        recorder.onEvent("start 16", new Runnable() {
            public void run() {
                trigger.cancelSync();
            }
        });
        trigger.start("manual", AppInitializerTest.sources(app, 16, 128));

        recorder.awaitEnd();
        assertEquals(Arrays.asList("START manual", "start 16", "CANCEL", "end 16", "END manual"), recorder.events);
        assertFalse(trigger.isRefreshInProgress());
    }
}
