package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapi.SapiServer;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * What the job tests of the screens share, as in ItemScreensTest: a user logged in to the stubs/
 * SAPI server, past the first-run flow, with the device's media store and contacts providers.
 */
public abstract class JobsTestBase {

    protected SapiServer server;
    protected AppInitializer app;
    protected Application application;

    @Before
    public void setUp() throws Exception {
        // Set before the app is initialized below, so it starts with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port is never fixed here; every URL reads it back with getPort() after start. The
        // user and password must match those given to initLoggedIn and the Authorization header in
        // sapi.
        server = new SapiServer(0, "alice:secret");
        server.start();
        app = AppInitializerTest.initLoggedIn(server, "alice", "secret");
        // pastFirstRun does not save, so the settings only persist through the save on the next
        // line.
        pastFirstRun(app.getConfiguration()).setBandwidthSaverStatus(0);
        app.getConfiguration().save();
        // The server's capabilities are checked once here, before any test opens a screen.
        new ServerCapsHandler(app.getController()).startServerCapsCheck(false, false);
        application = RuntimeEnvironment.getApplication();
        // One provider class serves both authorities, the media store and the contacts.
        Robolectric.setupContentProvider(ItemScreensTest.DeviceProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ItemScreensTest.DeviceProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Marks the first-run flow (intro, e-mail, plans, terms, setup) as done; the caller saves */
    public static Configuration pastFirstRun(Configuration configuration) {
        configuration.setIntroAlreadyShown(true);
        configuration.setEmailRequestPending(false);
        configuration.setSubscriptionScreenAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.setSetupAlreadyShown(true);
        return configuration;
    }

    /** Refreshes the source from the server and returns it */
    protected SourcePlugin refresh(int sourceId) throws Exception {
        // Registered before the refresh starts, so its end cannot be missed.
        AppInitializerTest.RefreshRecorder recorder = new AppInitializerTest.RefreshRecorder();
        BusService.registerMessageHandler(RefreshMessage.class, recorder);
        try {
            app.getController().getRefreshTrigger().start("manual", AppInitializerTest.sources(app, sourceId));
            recorder.awaitEnd();
        } finally {
            // Unregistered even on failure, so a later refresh in the same test is not reported to
            // this recorder.
            BusService.unregisterMessageHandler(RefreshMessage.class, recorder);
        }
        return app.getSourcePluginManager().getSource(sourceId);
    }

    /** The ids of the source's items, in the table's order */
    protected static Long[] localIds(SourcePlugin source) throws Exception {
        Table metadata = source.getMetadataTable();
        Vector<Long> ids = new Vector<Long>();
        metadata.open();
        QueryResult result = metadata.query();
        try {
            while (result.hasMoreElements()) {
                // The metadata table's keys are Longs.
                ids.add((Long) result.nextElement().getKey());
            }
        } finally {
            result.close();
            metadata.close();
        }
        // An empty source gives an empty array; callers that read ids[0] then fail.
        return ids.toArray(new Long[0]);
    }

    /** Puts a picture with its content in the user's cloud */
    protected String cloudPicture(String name) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 16x16 bitmap compressed to JPEG, so the uploaded content is a valid image.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return cloudItem("picture", name, "image/jpeg", jpeg.toByteArray());
    }

    /** Puts an item with its content in the user's cloud and returns its server id */
    protected String cloudItem(String type, String name, String mimeType, byte[] content) throws Exception {
        long now = System.currentTimeMillis();
        // The size is taken from the content actually uploaded.
        JSONObject item = new JSONObject().put("name", name).put("size", content.length)
                .put("mimetype", mimeType).put("creationdate", now).put("modificationdate", now);
        // Two calls: save creates the item and returns its id, and upload then sends the content
        // under that id. An item that is only saved has no content on the server.
        JSONObject saved = sapi("media/" + type, "save", new JSONObject().put("data", item).toString());
        String id = saved.getJSONObject("data").getString("id");
        // The action carries the id as an extra query parameter, since sapi appends it to the URL
        // unencoded.
        sapi("media/" + type, "upload&id=" + id, "application/octet-stream", content);
        return id;
    }

    /** A picture of the device in the digital life, not yet uploaded, whose size says the given bytes */
    public static Long addLocalPicture(SourcePlugin source, String name, long size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 5 bytes whatever the given size, so the size column can claim more
            // than the file holds.
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        Table metadata = source.getMetadataTable();
        Tuple item = metadata.createNewRow();
        item.setField(metadata.getColIndexOrThrow("name"), name);
        item.setField(metadata.getColIndexOrThrow("item_path"), "file://" + file.getAbsolutePath());
        item.setField(metadata.getColIndexOrThrow("mime"), "image/jpeg");
        item.setField(metadata.getColIndexOrThrow("size"), size);
        // All three dates come from the file, so they match what a scan of the file would find.
        item.setField(metadata.getColIndexOrThrow("creation_date"), file.lastModified());
        item.setField(metadata.getColIndexOrThrow("modification_date"), file.lastModified());
        item.setField(metadata.getColIndexOrThrow("last_modified"), file.lastModified());
        item.setField(metadata.getColIndexOrThrow("parent_folder_id"), -1L);
        MediaMetadataUtils.addItem(item, metadata);
        // The key is read only after addItem has stored the row.
        return (Long) item.getKey();
    }

    /** The items of the user's label with the given name on the server, null if there is none */
    protected JSONArray serverLabel(String name) throws Exception {
        JSONArray labels = sapi("label", "get", null).getJSONObject("data").getJSONArray("labels");
        for (int i = 0; i < labels.length(); i++) {
            if (name.equals(labels.getJSONObject(i).getString("name"))) {
                return labels.getJSONObject(i).getJSONArray("items");
            }
        }
        return null;
    }

    protected JSONObject sapi(String name, String action, String json) throws Exception {
        // A null json sends no body, which makes the request a GET.
        return sapi(name, action, "application/json; charset=utf-8",
                json != null ? json.getBytes(StandardCharsets.UTF_8) : null);
    }

    protected JSONObject sapi(String name, String action, String type, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/sapi/" + name + "?action=" + action).openConnection();
        // Always authenticates as alice, the user that setUp created.
        conn.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // HttpURLConnection throws here on an error status; any successful reply must be a JSON
        // object.
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Opens the home screen, as the launcher does for a user past the first-run flow */
    protected AndroidMainScreen openHome() throws Exception {
        // The launcher's screen starts the main screen rather than being it; next waits for that
        // start.
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        return next(AndroidMainScreen.class);
    }

    /** Opens the side menu of the home screen with the action bar's home button */
    public static ExpandableListView openSideMenu(AndroidMainScreen main) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.mainscreen_lstmenu);
        // The home icon sits in the action bar view that takes its clicks
        View home = main.getWindow().getDecorView().findViewById(android.R.id.home);
        // Climbs from the icon to the first ancestor with a click listener.
        while (!home.hasOnClickListeners()) {
            home = (View) home.getParent();
        }
        if (menu.getVisibility() == View.VISIBLE) {
            // closed first, so that it opens with what it shows now
            home.performClick();
            // Settles after each click, so the visibility check sees the menu's final state.
            settle();
        }
        home.performClick();
        settle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    /** Taps the item of the home screen's side menu */
    public static void tapSideMenu(AndroidMainScreen main, int itemId) {
        ExpandableListView menu = openSideMenu(main);
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) menu.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Only top-level groups are searched; the group index is used as the clicked position.
            if (adapter.getGroup(i).getItemId() == itemId) {
                shadowOf(menu).performItemClick(i);
                settle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** Shows the tab of the source on the home screen and returns its view */
    protected static AndroidFullSourceView showTab(AndroidMainScreen main, int sourceId) {
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Tab tags are Integer source ids. The loop does not stop at a match; if no tab
            // matches, the view that is already current is returned without failing.
            if (((Integer) bar.getTabAt(i).getTag()) == sourceId) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        settle();
        return (AndroidFullSourceView) main.getCurrentFullSourceView();
    }

    /** The thumbnails the source view shows */
    protected static Vector<View> thumbnails(AndroidFullSourceView view) {
        // Settles first, so the grid is laid out before its children are walked.
        settle();
        Vector<View> thumbnails = new Vector<View>();
        findThumbnails(view.gridView, thumbnails);
        return thumbnails;
    }

    /** Selects the first n items of the source view: a long press on the first, a tap on the others */
    protected static ActionMode select(AndroidFullSourceView view, int n) {
        Vector<View> thumbnails = thumbnails(view);
        for (int i = 0; i < n; i++) {
            // The long press on the first thumbnail starts the selection; the taps add to it.
            // Asking for more items than there are thumbnails throws.
            touch(thumbnails.elementAt(i), i == 0);
        }
        assertEquals(n, view.getController().getSelectedItemsCount());
        return ((AndroidFullSourceViewController) view.getController()).getActionMode();
    }

    protected static void touch(View view, boolean longPress) {
        // Both events share this down time, as the ends of one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        if (longPress) {
            // Runs the main looper 100 ms past the long-press timeout, so the long-press callback
            // fires before the UP arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    private static void findThumbnails(View view, Vector<View> thumbnails) {
        // Thumbnails are not searched inside, so nested thumbnails are not counted twice.
        if (view instanceof ThumbnailView) {
            thumbnails.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findThumbnails(((ViewGroup) view).getChildAt(i), thumbnails);
            }
        }
    }

    /** Waits for the app to start the next screen, checks it is the expected one and starts it */
    protected <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent intent = nextIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the app to start an activity and returns its intent */
    protected Intent nextIntent() throws Exception {
        Intent intent = null;
        // At most 100 rounds of settle; the first activity found ends the wait.
        for (int i = 0; i < 100 && intent == null; i++) {
            settle();
            intent = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Lets the app's threads and the main looper run until the condition holds (at most 30 s) */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 600 rounds. The condition is evaluated once more for the assertion, so it must
        // be safe to call repeatedly.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            settle();
        }
        assertTrue("condition not met", condition.call());
    }

    /** Lets the app's threads and the main looper run what they started */
    protected static void settle() {
        StartupJobsTest.settle();
    }
}
