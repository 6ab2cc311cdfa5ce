/*
 * Signs a test account in against a local SapiServer and drives syncs, connectivity broadcasts and
 * screens under Robolectric. It then checks the status bar notifications, the notification
 * history, the home screen's connectivity banners and the side menu's history counter. Each test
 * gets a fresh server and app in setUp, and the server is stopped in tearDown. refresh waits for a
 * sync to end by listening on the bus for RefreshMessage. connectivityChanged sends the
 * connectivity broadcast and drains the main looper, so receivers have run before anything is
 * asserted.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidNotificationScreen;
import com.gallavio.android.activities.AndroidSyncSettingsScreen;
import com.gallavio.android.activities.JobsTestBase;
import com.gallavio.android.services.SyncJobsTest;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.gallavio.android.activities.AndroidDisplayManagerTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status bar notifications, the notification history fed by the syncs, and the connectivity
 * banner of the home screen with the roaming setting behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private SapiServer server;
    private AppInitializer app;
    private Application application;
    private Localization localization;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The server accepts the account whose name and password initLoggedIn signs in with below.
        server = new SapiServer(0, "ann:secret");
        server.start();
        app = AppInitializerTest.initLoggedIn(server, "ann", "secret");
        application = RuntimeEnvironment.getApplication();
        localization = app.getLocalization();
        notifications = application.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPasswordChangedElsewhereLogsOutAndTellsTheStatusBar() throws Exception {
        Configuration configuration = app.getConfiguration();
        // The locally stored password no longer matches the server's, so the next sync is refused.
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("ann", "old"));
        configuration.save();

        refresh("push");

        // The invalid credentials notification is posted from the sync, so the test waits until
        // the shadow manager holds it.
        Notification notification = SyncJobsTest.await(() -> shadowOf(notifications)
                .getNotification(NotificationController.NOTIFICATION_ID_INVALID_CREDENTIALS));
        assertEquals(localization.getLanguage("notification_invalid_credentials"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the refusal, the configuration keeps a credentials check pending.
        assertTrue(configuration.getCredentialsCheckPending());

        // Signed in again, the user gets the notifications again: roaming with data blocked
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_txtserverurl)).setText(configuration.getSyncUrl());
        ((EditText) login.findViewById(R.id.login_txtusername)).setText("ann");
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText("secret");
        login.findViewById(R.id.login_btnlogin).performClick();
        // A started activity is taken as the sign that the login finished.
        SyncJobsTest.await(() -> shadowOf(application).getNextStartedActivity());
        // Data roaming is switched on in the secure settings before the roaming network state is
        // set and broadcast.
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
        SyncJobsTest.network(false, true, true);
        connectivityChanged();
        Notification roaming = shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID_ROAMING_SAVER);
        assertEquals(localization.getLanguage("notification_roaming_saver_red_light_title"),
                roaming.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // and back on Wi-Fi it goes
        SyncJobsTest.network(true, false, false);
        connectivityChanged();
        // Back on Wi-Fi, the roaming notification must be removed again.
        assertNull(shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID_ROAMING_SAVER));
    }

    @Test
    public void aManualSyncAlwaysLeavesItsResultInTheHistory() throws Exception {
        NotificationStorage history = NotificationStorage.getInstance();
        // Starts from an empty history, so the push and manual checks see only their own entries.
        history.reset();
        // An automatic sync that did nothing says nothing
        refresh("push");
        // A push sync with nothing to do leaves no history entry, but a manual one always leaves
        // one.
        assertNull(history.getMostRecentNotification());

        refresh("manual");
        assertNotNull(history.getMostRecentNotification());
    }

    @Test
    public void theHomeBannerFollowsTheConnectionAndTheRoamingSetting() throws Exception {
        Configuration configuration = JobsTestBase.pastFirstRun(app.getConfiguration());
        configuration.setRoamingSaverStatus(1);
        configuration.save();
        // Both settings are made before the home screen is built, so the first banner already
        // follows them.
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);
        ActivityController<AndroidMainScreen> home = Robolectric.buildActivity(AndroidMainScreen.class).setup();

        SyncJobsTest.network(false, false, false);
        connectivityChanged();
        assertNotNull(banner(home, "roaming_bar_no_connection"));

        SyncJobsTest.network(false, true, true);
        connectivityChanged();
        assertNull(banner(home, "roaming_bar_no_connection"));
        banner(home, "roaming_bar_roaming_connections_allowed").performClick();
        // The click's follow-up runs as posted work on the main looper, and idling runs it before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The banner opens the roaming part of the settings, where the user blocks roaming data
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(AndroidSyncSettingsScreen.class.getName(), intent.getComponent().getClassName());
        // The "layout" extra tells the settings screen which section to show, here the roaming
        // one.
        assertEquals(R.id.settingsadvanced_layroaming, intent.getIntExtra("layout", 0));
        // Home is paused while the settings screen is in front and resumed afterwards, and the
        // resume refreshes the banner.
        home.pause();
        ActivityController<AndroidSyncSettingsScreen> settings = Robolectric.buildActivity(
                AndroidSyncSettingsScreen.class, intent).setup();
        ((CheckBox) settings.get().findViewById(R.id.settings_chkroaming)).setChecked(false);
        settings.pause();
        home.resume();
        assertNotNull(banner(home, "roaming_bar_roaming_connections_blocked"));

        // and the server is no longer called
        try {
            // login must throw SapiException, and any completed server call fails the test.
            new SapiSyncHandler(configuration).login();
            fail("a server call while roaming with data blocked");
        } catch (SapiException expected) {
        }
    }

    @Test
    public void theHomeScreenShowsOneNoConnectionBannerHoweverOftenTheConnectionIsStillMissing() {
        JobsTestBase.pastFirstRun(app.getConfiguration()).save();
        ActivityController<AndroidMainScreen> home = Robolectric.buildActivity(AndroidMainScreen.class).setup();
        SyncJobsTest.network(false, false, false);
        connectivityChanged();
        // The missing connection is broadcast twice, and the banner must still appear only once.
        connectivityChanged();
        assertEquals(1, banners(home.get().getWindow().getDecorView(), localization.getLanguage("roaming_bar_no_connection")));
    }

    @Test
    public void aFailedSyncShowsTheIndicatorAndTheHistoryCounterUntilTheHistoryIsOpened() throws Exception {
        NotificationStorage.getInstance().reset();
        ActivityController<AndroidMainScreen> home = Robolectric.buildActivity(AndroidMainScreen.class).setup();
        AndroidMainScreen main = home.get();
        // With the server stopped, the manual sync fails, and that failure feeds the indicator and
        // the counter.
        server.stop();
        refresh("manual");
        // Pause and resume, then idle, redraw the home screen so it reads the new history state.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.mainscreen_menu_notifications_pending), main.getSupportActionBar().getSubtitle());
        View historyItem = sideMenuItem(main, main.getString(R.string.actionbar_action_history));
        TextView counter = (TextView) historyItem.findViewById(R.id.sliding_menu_item_counter);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The counter text for one failure is kept, so it can be compared after the history is
        // cleared.
        String oneFailure = counter.getText().toString();

        // The history opened from the side menu clears the indicator; the item is drawn checked
        JobsTestBase.tapSideMenu(main, R.id.menuid_mainscreen_notifications);
        Intent history = shadowOf(application).getNextStartedActivity();
        assertEquals(AndroidNotificationScreen.class.getName(), history.getComponent().getClassName());
        // Building the history screen is what marks the history as seen.
        Robolectric.buildActivity(AndroidNotificationScreen.class, history).setup();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.getSupportActionBar().getSubtitle());
        historyItem = sideMenuItem(main, main.getString(R.string.actionbar_action_history));
        // The checked row's background must carry this exact color value.
        assertEquals(0xFF1976D2, ((GradientDrawable) historyItem.getBackground()).getColor().getDefaultColor());
        assertEquals(View.GONE, historyItem.findViewById(R.id.sliding_menu_item_counter).getVisibility());

        // A new error after that counts again
        refresh("manual");
        counter = (TextView) sideMenuItem(main, main.getString(R.string.actionbar_action_history))
                .findViewById(R.id.sliding_menu_item_counter);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The same text as before means the counter restarted from zero instead of adding to the
        // failure already seen.
        assertEquals(oneFailure, counter.getText().toString());
    }

    @Test
    public void theHomeScreenClosedWhileASourceBarIsBeingAddedKeepsNoBar() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch adding = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        AllSourcesSummaryWidget widget = new AllSourcesSummaryWidget() {
            // Blocks the loader inside its first bar addition until added is released, so the
            // teardown can be started meanwhile.
            public void addSourceBarView(SourceBarView bar) {
                adding.countDown();
                try {
                    added.await();
                } catch (InterruptedException e) {
                }
            }
            public void resetList() {}
            public Object getContainerUiScreen() { return activity; }
            public void destroy() {}
            public void pause() {}
            public void resume() {}
        };
        AllSourcesSummaryController summary = new AllSourcesSummaryController(app.getController(), widget);
        summary.refreshUI();
        // Continues only once the loader, running on another thread, has reached addSourceBarView.
        assertTrue(adding.await(10, TimeUnit.SECONDS));

        // The teardown comes while the loader is adding its first bar, and waits for it
        Thread teardown = new Thread(summary::onDestroy);
        teardown.start();
        // Spins until the teardown thread is BLOCKED on a monitor or has ended, so onDestroy is
        // waiting while the bar is still being added.
        while (teardown.isAlive() && teardown.getState() != Thread.State.BLOCKED) {
            Thread.yield();
        }
        added.countDown();
        teardown.join();
        // No source controller may remain once the teardown that waited on the addition has
        // finished.
        assertEquals(0, summary.sourceController.size());
    }

    // ------------------------------------------------------------ helpers

    /** The row of the opened side menu that shows the title */
    private static View sideMenuItem(AndroidMainScreen main, String title) {
        // Only the rows laid out as children are scanned, and a missing title fails with
        // AssertionError.
        ExpandableListView menu = JobsTestBase.openSideMenu(main);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView label = (TextView) menu.getChildAt(i).findViewById(R.id.sliding_menu_item_label);
            if (title.equals(label.getText().toString())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no side menu item " + title);
    }

    private void refresh(String syncType) throws Exception {
        AppInitializerTest.RefreshRecorder recorder = new AppInitializerTest.RefreshRecorder();
        // The recorder is registered before the start, so the end message cannot be missed. It is
        // unregistered in finally, so a failing test does not leave it on the bus.
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            app.getController().getRefreshTrigger().start(syncType, AppInitializerTest.sources(app, 16));
            recorder.awaitEnd();
        } finally {
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
    }

    private void connectivityChanged() {
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receivers of the broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int banners(View view, String text) {
        // Counts TextViews whose text equals the given text exactly, at any depth below the view.
        int count = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += banners(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return count;
    }

    /** The banner of the home screen showing the localized text, null if none */
    private View banner(ActivityController<AndroidMainScreen> home, String key) {
        // Idles first, so banner changes posted to the main looper are shown before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return find(home.get().getWindow().getDecorView(), localization.getLanguage(key));
    }
}
