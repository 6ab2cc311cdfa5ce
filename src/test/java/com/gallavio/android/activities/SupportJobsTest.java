/*
 * Checks support features of a logged-in app against a stub SAPI server with one account. They
 * cover the about screen's texts and links, capture of an uncaught crash, the debug tool's
 * actions, the rate invitation's prompt and wait, and data upgrades at start-up. Most tests log in
 * through AppInitializerTest.initLoggedIn, drive screens built by Robolectric and read toasts,
 * dialogs or the picture source's metadata table. insertPicture and field open that table, write
 * or read one row by key, and close it again.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.activities.StartupJobsTest.next;
import static com.gallavio.android.activities.StartupJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.BuildInfo;
import com.gallavio.android.InvitationToRate;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.Log;
import com.gallavio.util.MultipleAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

/**
 * The support jobs: the about screen, crash capture and the debug tool, the invitation to rate
 * and the data upgrades at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, computed as a long so multiples such as 6 * DAY stay in
     * long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new SapiServer(0, "alice:secret");
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aboutShowsTheVersionCopyrightAndTheLinkedTerms() throws Exception {
        AppInitializer initializer = AppInitializerTest.initLoggedIn(server, "alice", "secret");
        AndroidAboutScreen about = Robolectric.buildActivity(AndroidAboutScreen.class).setup().get();

        // The version line is the app name, the word version and BuildInfo.VERSION.
        assertEquals(app.getString(R.string.app_name) + " version " + BuildInfo.VERSION,
                ((TextView) about.findViewById(R.id.about_appversion)).getText().toString());
        assertEquals("Copyright 2015", ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
        Spanned terms = (Spanned) ((TextView) about.findViewById(R.id.about_lbltermsandconditions)).getText();
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        // Exactly two links, in order: the terms URL first, the privacy policy second.
        assertEquals(2, links.length);
        assertEquals(initializer.getCustomization().getTermsAndConditionsUrl(), links[0].getURL());
        assertEquals(initializer.getCustomization().getPrivacyPolicyUrl(), links[1].getURL());
    }

    @Test
    public void aCrashIsRecordedAndTheDebugToolLogsItAndFixesPicturePaths() throws Exception {
        AppInitializer initializer = AppInitializerTest.initLoggedIn(server, "alice", "secret");
        // The exception is left uncaught on a plain thread; once join returns, the crash report
        // must already hold its message.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        crashing.start();
        crashing.join();
        assertTrue(initializer.getConfiguration().getLastCrashReport().contains("boom in a worker"));

        Table pictures = initializer.getSourcePluginManager().getSource(16).getMetadataTable();
        // The row starts under /storage/emulated/0; the debug tool's run must rewrite this path,
        // checked at the end.
        Object key = insertPicture(pictures, "a.jpg", "file:///storage/emulated/0/DCIM/Camera/a.jpg", 4, 1);
        final StringBuilder log = new StringBuilder();
        MultipleAppender appenders = new MultipleAppender();
        // The current appender stays in the chain, and a second one collects each message on its
        // own line.
        appenders.addAppender(Log.getAppender());
        appenders.addAppender((level, tag, message, cause) -> {
            // Synchronized because messages may be logged from threads other than the test's.
            synchronized (log) {
                log.append(message).append('\n');
            }
        });
        Log.initLog(appenders, Log.INFO);

        AndroidDebugToolScreen tool = Robolectric.buildActivity(AndroidDebugToolScreen.class).setup().get();
        ListView options = (ListView) tool.findViewById(R.id.actdebugtool_list);
        List<String> messages = new Vector<String>();
        // Each option is clicked in turn and the latest toast is kept; an option that shows no
        // toast records the previous text again.
        for (int i = 0; i < options.getCount(); i++) {
            String label = options.getItemAtPosition(i).toString();
            // These two act on the fixed path of a device's external card, on the host here
            if (!label.equals("Log sd card files") && !label.equals("Test write files")) {
                options.performItemClick(null, i, i);
                settle();
                messages.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(log.toString().contains("Last crash stacktrace: local date: "));
        assertTrue(log.toString().contains("boom in a worker"));
        assertTrue(messages.contains("Logcat disabled"));
        assertTrue(messages.toString(), messages.contains("Refs count: 0"));
        // The same row now carries the path under /storage/sdcard0.
        assertEquals("file:///storage/sdcard0/DCIM/Camera/a.jpg", field(pictures, key, "item_path"));
    }

    @Test
    public void theInvitationToRateComesAfterEnoughLaunchesAndDaysAndLaterWaitsAgain() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installed on the shadow package manager before anything starts, so start-up already sees
        // it.
        shadowOf(app.getPackageManager()).installPackage(store);
        Configuration configuration = AppInitializerTest.initLoggedIn(server, "alice", "secret").getConfiguration();
        configuration.setIntroAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.setSetupAlreadyShown(true);
        // First launch six days ago and nine launches since the last prompt: the state this test
        // expects to bring the invitation on this launch.
        configuration.setInvitationToRateTimestampOfAbsoluteFirstLaunch(System.currentTimeMillis() - 6 * DAY);
        configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(9);
        configuration.save();

        // With intro, terms and setup marked done, home leads straight to the main screen; settle
        // lets the invitation appear there.
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        AndroidMainScreen main = next(AndroidMainScreen.class);
        settle();
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("If you like " + app.getString(R.string.app_name) + ", please take a moment to rate it.",
                shadowOf(invitation).getMessage().toString());
        invitation.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        // Later leaves the invitation unshown but resets the launch count to 0.
        assertFalse(configuration.isInvitationToRateAlreadyShown());
        assertEquals(0, configuration.getInvitationToRateNumberOfLaunchesSinceLastPrompt());

        // "Later": not on the next launch, as the launches count again
        ShadowAlertDialog.reset();
        // With the count back at 0, run shows nothing.
        new InvitationToRate(main).run();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // forceShow skips those checks; its positive answer opens this package's market page and
        // marks the invitation shown.
        new InvitationToRate(main).forceShow();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(configuration.isInvitationToRateAlreadyShown());
    }

    @Test
    public void upgradesAtStartRemoveTheEmptyFilesFolderAndFixMovedPictures() throws Exception {
        // The folder is empty before login; start-up must delete it.
        File filesFolder = new File(Environment.getExternalStorageDirectory(), "sample cloud");
        filesFolder.mkdirs();
        AppInitializer initializer = AppInitializerTest.initLoggedIn(server, "alice", "secret");
        assertFalse(filesFolder.exists());

        // A picture that an older version knew under another path and date
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File picture = new File(camera, "b.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Three bytes, the size stored for the row below.
            out.write(new byte[] { 1, 2, 3 });
        }
        Table pictures = initializer.getSourcePluginManager().getSource(16).getMetadataTable();
        // The row has the /mnt/sdcard path and a last-modified of 1, neither matching the file.
        Object key = insertPicture(pictures, "b.jpg", "file:///mnt/sdcard/DCIM/Camera/b.jpg", 3, 1);
        // The source's stored config version goes back to 0 and is saved, so the next start runs
        // its upgrades.
        initializer.getConfiguration().saveStringKey("SYNC_SOURCE_CONFIG_VERSION-16", "0");
        initializer.getConfiguration().save();

        // The next start of the upgraded version
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the instance cleared, AppInitializer.i builds a new one from the saved state, which
        // is when the upgrades run.
        pictures = AppInitializer.i(app).getSourcePluginManager().getSource(16).getMetadataTable();
        assertEquals("file://" + picture.getPath(), field(pictures, key, "item_path"));
        // The date is taken from the file on disk, replacing the 1 stored earlier.
        assertEquals(String.valueOf(picture.lastModified()), field(pictures, key, "last_modified"));
    }

    // ------------------------------------------------------------ helpers

    private static Object insertPicture(Table table, String name, String path, long size, long lastModified)
            throws Exception {
        // The table is closed in finally, even when getColIndexOrThrow throws on an unknown
        // column.
        table.open();
        try {
            Tuple row = table.createNewRow();
            row.setField(table.getColIndexOrThrow("name"), name);
            row.setField(table.getColIndexOrThrow("item_path"), path);
            row.setField(table.getColIndexOrThrow("size"), size);
            row.setField(table.getColIndexOrThrow("last_modified"), lastModified);
            table.insert(row);
            // The key returned here is what field uses to find the row again.
            return row.getKey();
        } finally {
            table.close();
        }
    }

    private static String field(Table table, Object key, String column) throws Exception {
        table.open();
        try {
            // The filter matches the key, so the first row is the inserted one.
            QueryResult result = table.query(table.createQueryFilter(key));
            try {
                Tuple row = result.nextElement();
                Object value = row.getFieldOrNullIfUndefined(row.getColIndexOrThrow(column));
                // An undefined field gives null; anything else is returned as its string form.
                return value == null ? null : value.toString();
            } finally {
                result.close();
            }
        } finally {
            table.close();
        }
    }
}
