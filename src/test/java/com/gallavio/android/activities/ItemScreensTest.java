/*
 * Drives the app's item screens under Robolectric against a stubbed server, one user flow per
 * test. Each test seeds items on the server or on the device, then calls `refresh` and opens a
 * screen. It acts through views, menus and intents, and asserts the outcome on the device, in
 * configuration or on the server. Results that arrive asynchronously are awaited first and then
 * asserted again. Activities that return results are built by hand, and their result is passed
 * back with `receiveResult`. `DeviceProvider` and `localPicture` share the camera folder, so
 * pictures written there are the ones the provider lists.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.ActionMode;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.androidsync.R;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The item screens and the actions on items, for a logged-in user of the stubs/ SAPI server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest extends JobsTestBase {

    @Test
    public void opensACloudPictureAndSwipesToTheNextOne() throws Exception {
        // Three pictures are seeded, and the length of 3 is checked before `ids[0]` is used.
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        cloudPicture("c.jpg");
        SourcePlugin pictures = refresh(16);
        Long[] ids = localIds(pictures);
        assertEquals(3, ids.length);

        // The screen opens on the first id and gets the whole id list, so the pager has one page
        // per id and starts at page 0.
        app.getDisplayManager().showOpenItemScreen(pictures, ids[0], ids);
        AndroidOpenItemScreen screen = next(AndroidOpenItemScreen.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.openitem_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Paging changes the controller's position asynchronously, so the wait checks two things:
        // the track index, and that page 1's representation already names a downloaded file.
        pager.setCurrentItem(1);
        await(() -> pictures.getOpenItemScreenController().getCurrentPosition().getTrack() == 1
                && isLocalFile(screen.getRepresentation(1)));
        assertEquals(1, pictures.getOpenItemScreenController().getCurrentPosition().getTrack().intValue());
        // The title counts from one while the track counts from zero, so track 1 shows as "2 of
        // 3".
        assertTrue(screen.getSupportActionBar().getTitle().toString().contains("2 of 3"));
        assertTrue(isLocalFile(screen.getRepresentation(1)));
    }

    @Test
    public void playsACloudTrack() throws Exception {
        cloudItem("audio", "song.mp3", "audio/mpeg", new byte[4096]);
        SourcePlugin music = refresh(512);
        Long[] ids = localIds(music);
        // Every data source reports a 60000 ms duration with no preparation delay, so the shadow
        // player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The service is built directly, and its binder is registered for its component. A bind
        // from the track screen then connects to this instance.
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundMusicPlayerService.class), service.onBind(new Intent()));

        app.getDisplayManager().showOpenItemScreen(music, ids[0], ids);
        next(AndroidOpenTrackScreen.class);
        await(() -> music.getItemPlayer().getStatus() == 2);
        assertEquals(2, music.getItemPlayer().getStatus());
    }

    @Test
    public void dragsTheCloudPicturesAlongWithTheFinger() throws Exception {
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        SourcePlugin pictures = refresh(16);
        Long[] ids = localIds(pictures);
        app.getDisplayManager().showOpenItemScreen(pictures, ids[0], ids);
        AndroidOpenItemScreen screen = next(AndroidOpenItemScreen.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.openitem_pager);

        // A negative delta drags like a finger moving left, toward the second picture, so the
        // pager's horizontal scroll goes above zero.
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        assertTrue(pager.getScrollX() > 0);
    }

    @Test
    public void uploadsTwoOfThreeCameraPicturesBesideASyncedOne() throws Exception {
        // One picture is already synced before the three camera pictures are taken. The server's
        // expected total is therefore 1 + 2 = 3 after two of the three are uploaded.
        cloudPicture("cloud.jpg");
        refresh(16);
        localPicture("one.jpg");
        localPicture("two.jpg");
        localPicture("three.jpg");
        AndroidMainScreen main = openHome();
        showTab(main, 16);

        main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menuid_mainscreen_upload, 0, 0, ""));
        AndroidSelectiveUploadScreen screen = next(AndroidSelectiveUploadScreen.class);
        // The thumbnails are read only once the action mode exists and the progress view is no
        // longer visible.
        await(() -> screen.getActionMode() != null
                && screen.findViewById(R.id.selectiveupload_progress).getVisibility() != View.VISIBLE);
        AndroidFullSourceView camera = (AndroidFullSourceView) screen.getSupportFragmentManager()
                .findFragmentById(R.id.common_fragmentcontainer);
        Vector<View> thumbnails = thumbnails(camera);
        // Selecting thumbnails 0 and 2 leaves the middle one unselected, which gives the count of
        // 2 checked next.
        touch(thumbnails.elementAt(0), false);
        touch(thumbnails.elementAt(2), false);
        assertEquals(2, screen.getController().countSelectedItems());
        screen.findViewById(R.id.selectiveupload_btnupload).performClick();

        await(() -> serverCount("picture", "pictures") == 3);
        assertEquals(3, serverCount("picture", "pictures"));
    }

    @Test
    public void receivesAPictureSharedFromAnotherApp() throws Exception {
        File picture = new File(application.getExternalFilesDir(null), "shared.jpg");
        writeJpeg(picture);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));

        Robolectric.buildActivity(AndroidReceiveShareScreen.class, share).setup();
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        // Nothing is imported until the share is processed, so the wait is on the first local id.
        // The name column of that item must then equal the shared file's name.
        await(() -> localIds(pictures).length > 0);
        assertEquals(1, localIds(pictures).length);
        assertEquals("shared.jpg", MediaMetadataUtils.retrieveItemTuple(localIds(pictures)[0],
                pictures.getMetadataTable()).getStringField(pictures.getMetadataTable().getColIndexOrThrow("name")));
    }

    @Test
    public void savesACloudFileIntoTheFolderPickedOnTheSaveToScreen() throws Exception {
        cloudItem("file", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        SourcePlugin files = refresh(256);
        Long[] ids = localIds(files);
        app.getDisplayManager().showOpenItemScreen(files, ids[0], ids);
        AndroidOpenFileScreen screen = next(AndroidOpenFileScreen.class);

        // The download menu item starts the save-to screen for a result. Its intent is taken from
        // the shadow and the target activity is built by hand.
        assertTrue(screen.menuItemSelected(R.id.menuid_openitem_download));
        settle();
        ShadowActivity.IntentForResult saving = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AndroidSaveToScreen.class.getName(), saving.intent.getComponent().getClassName());
        AndroidSaveToScreen saveTo = Robolectric.buildActivity(AndroidSaveToScreen.class, saving.intent).setup().get();
        settle();
        // Up from the downloads folder to the list of the storages, where Save does nothing
        saveTo.onBackPressed();
        // Save is clicked while the list of storages is shown. The screen must stay open, since no
        // folder is chosen yet.
        saveTo.onBackPressed();
        settle();
        saveTo.findViewById(R.id.saveto_btnsave).performClick();
        assertFalse(saveTo.isFinishing());
        ListView storages = (ListView) saveTo.findViewById(R.id.frafilebrowser_list);
        // The first storage is read before the click, because the adapter's content changes once
        // the browser descends into it.
        File folder = (File) storages.getAdapter().getItem(0);
        shadowOf(storages).performItemClick(0);
        settle();
        saveTo.findViewById(R.id.saveto_btnsave).performClick();
        assertTrue(saveTo.isFinishing());
        // Robolectric does not deliver a result from a separately built activity, so the code code
        // and intent of the save-to screen are handed back to the file screen explicitly.
        shadowOf(screen).receiveResult(saving.intent, shadowOf(saveTo).getResultCode(), shadowOf(saveTo).getResultIntent());

        await(() -> new File(folder, "notes.txt").isFile());
        // A successful save also stores the chosen folder as the source's last save-to location.
        assertEquals(folder.getPath(), ((MediaSourcePluginConfig) files.getConfig()).getLastSaveToLocation());
    }

    @Test
    public void climbsFromASaveToFolderOutsideTheStoragesToTheListOfTheStorages() throws Exception {
        cloudItem("file", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        SourcePlugin files = refresh(256);
        // The folder sits under the app's internal files dir, outside the storages the screen
        // lists. Storing it as the last save-to location makes the screen open there.
        File kept = new File(application.getFilesDir(), "kept");
        kept.mkdirs();
        ((MediaSourcePluginConfig) files.getConfig()).setLastSaveToLocation(kept.getPath());
        Long[] ids = localIds(files);
        app.getDisplayManager().showOpenItemScreen(files, ids[0], ids);
        AndroidOpenFileScreen screen = next(AndroidOpenFileScreen.class);
        assertTrue(screen.menuItemSelected(R.id.menuid_openitem_download));
        settle();
        Intent saving = shadowOf(screen).getNextStartedActivityForResult().intent;
        AndroidSaveToScreen saveTo = Robolectric.buildActivity(AndroidSaveToScreen.class, saving).setup().get();
        settle();

        // Back is pressed once per path element from `kept` up to the root. That is more than
        // enough presses to climb out to the storage list.
        for (File folder = kept; folder != null; folder = folder.getParentFile()) {
            saveTo.onBackPressed();
        }
        settle();
        assertFalse(saveTo.isFinishing());
        ListView storages = (ListView) saveTo.findViewById(R.id.frafilebrowser_list);
        // The storage list must hold more than one entry, and the first lies under the external
        // storage directory.
        assertTrue(storages.getAdapter().getCount() > 1);
        assertTrue(((File) storages.getAdapter().getItem(0)).getPath().startsWith(
                Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void aShareReceivedBeforeTheSetupLeadsToTheFirstRunFlow() throws Exception {
        // With the setup flag cleared, the same share as in the share test must hand over to the
        // setup screen instead.
        app.getConfiguration().setSetupAlreadyShown(false);
        File picture = new File(application.getExternalFilesDir(null), "shared.jpg");
        writeJpeg(picture);

        Robolectric.buildActivity(AndroidReceiveShareScreen.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
        next(AndroidSetupScreen.class);
        // No item is imported while setup is pending.
        assertEquals(0, localIds(app.getSourcePluginManager().getSource(16)).length);
    }

    @Test
    public void readsAndClearsTheNotifications() throws Exception {
        // The notification store is a singleton, so it is reset here. Notifications from earlier
        // tests would otherwise change the count and the most recent entry.
        NotificationStorage.getInstance().reset();
        NotificationStorage.getInstance().addNotification(new Notification(Notification.SEVERITY_ERROR,
                "Upload failed", "The server is full"));

        AndroidNotificationScreen screen = Robolectric.buildActivity(AndroidNotificationScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.notification_list);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the only row opens a dialog whose message includes the long text of the
        // notification.
        shadowOf(list).performItemClick(0);
        settle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("The server is full"));

        // After clear-all, the adapter reports zero rows.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuid_notification_clearall));
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void changesTheBandwidthSaver() throws Exception {
        // The spinner starts at position 0.
        ActivityController<AndroidSyncSettingsScreen> settings = Robolectric.buildActivity(AndroidSyncSettingsScreen.class).setup();

        Spinner spinner = (Spinner) settings.get().findViewById(R.id.settings_spibandwidthsaver);
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        // The configuration is read only after `pause`, once the screen has gone through its pause
        // step.
        settings.pause();
        assertEquals(1, app.getConfiguration().getBandwidthSaverStatus());
    }

    @Test
    public void leavingTheSyncSettingsUntouchedKeepsLargeItemsOnWifi() throws Exception {
        // Nothing is changed before `pause`, so the large-item flag read afterwards is the
        // screen's default.
        ActivityController<AndroidSyncSettingsScreen> settings = Robolectric.buildActivity(AndroidSyncSettingsScreen.class).setup();

        settings.pause();
        assertTrue(app.getConfiguration().getBandidthSaverLargeItemCheckBoxStatus());
    }

    @Test
    public void sharesTwoSelectedPicturesByEmailAndAddsThemToANewLabel() throws Exception {
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        refresh(16);
        // The share menu's email path needs the "mail" service in the external service cache, so
        // the cache is refreshed and awaited before the main screen is built.
        app.getController().getExternalServiceCache().refreshServiceCache();
        await(() -> app.getController().getExternalServiceCache().getCachedService("mail") != null);
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class).setup().get();
        AndroidFullSourceView pictures = showTab(main, 16);

        // `select` returns the action mode for two selected pictures. The share submenu is opened
        // before its email entry is performed.
        ActionMode mode = select(pictures, 2);
        mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
        mode.getMenu().performIdentifierAction(R.id.menuid_share_via_email, 0);
        AndroidSendItemScreen send = next(AndroidSendItemScreen.class);
        ((TextView) send.findViewById(R.id.senditem_txtto)).setText("bob@example.com");
        ((TextView) send.findViewById(R.id.senditem_txtsubject)).setText("Holiday");
        assertTrue(shadowOf(send).clickMenuItem(R.id.menuid_senditem_send));
        // The expected notification is the success template with `${SERVICE_NAME}` replaced by
        // "E-mail". `lastNotification` returns null until a notification exists, so the equality
        // check stays false rather than throwing.
        String shared = send.getString(R.string.share_via_success_notification_message).replace("${SERVICE_NAME}", "E-mail");
        await(() -> shared.equals(lastNotification()));
        assertEquals(shared, lastNotification());

        // The two pictures are still selected
        assertEquals(2, pictures.getController().getSelectedItemsCount());
        // Adding to a label reuses the same action mode, which works only because sending kept the
        // selection.
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_addtolabel, 0);
        settle();
        ShadowActivity.IntentForResult picking = shadowOf(main).getNextStartedActivityForResult();
        // A new label typed into the picker and created with its button finishes the picker. Its
        // result is then handed back to the main screen explicitly.
        ActivityController<AndroidLabelPickerScreen> picker = Robolectric.buildActivity(AndroidLabelPickerScreen.class,
                picking.intent).setup();
        ((TextView) picker.get().findViewById(R.id.labelpicker_txtnewlabel)).setText("Trip");
        picker.get().findViewById(R.id.labelpicker_btncreate).performClick();
        assertTrue(picker.get().isFinishing());
        shadowOf(main).receiveResult(picking.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        // The server label fills asynchronously. `serverLabelSize` returns 0 while the label is
        // absent, so polling starts safely.
        await(() -> serverLabelSize("Trip") == 2);
        assertEquals(2, serverLabelSize("Trip"));
    }

    @Test
    public void savesTwoSelectedCloudPicturesToTheDeviceAndDeletesThem() throws Exception {
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        SourcePlugin source = refresh(16);
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class).setup().get();
        AndroidFullSourceView pictures = showTab(main, 16);

        // The download action writes both pictures to the device, counted by `localFiles`.
        select(pictures, 2).getMenu().performIdentifierAction(R.id.menuid_multiselect_fullsource_download, 0);
        await(() -> localFiles(source) == 2);
        assertEquals(2, localFiles(source));

        // A new selection is made for the delete, because the download's action mode is not
        // reused. Deleting asks for confirmation, and only the positive button sends it to the
        // server.
        select(pictures, 2).getMenu().performIdentifierAction(R.id.menuid_multiselect_delete, 0);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> serverCount("picture", "pictures") == 0);
        assertEquals(0, serverCount("picture", "pictures"));
    }

    // ------------------------------------------------------------ helpers

    private static String lastNotification() {
        // An empty store gives null, not an exception, which keeps polling on the result safe.
        Notification last = NotificationStorage.getInstance().getMostRecentNotification();
        return last != null ? last.getShortMessage() : null;
    }

    /** The number of the source's items whose content is on the device */
    private static int localFiles(SourcePlugin source) throws Exception {
        int count = 0;
        for (Long id : localIds(source)) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, source.getMetadataTable());
            String path = item.getStringField(item.getColIndexOrThrow("item_path"));
            if (path != null && new File(path.replace("file://", "")).isFile()) {
                count++;
            }
        }
        return count;
    }

    /** The number of items in the user's label with the given name on the server */
    private int serverLabelSize(String name) throws Exception {
        JSONArray items = serverLabel(name);
        // A missing label counts as size 0.
        return items != null ? items.length() : 0;
    }

    private static boolean isLocalFile(OpenItemRepresentation representation) {
        // Only a String that names an existing file counts as local. Null, any other type, or a
        // path that isn't a file counts as not local.
        return representation != null && representation.getSuggestedVersion() instanceof String
                && new File((String) representation.getSuggestedVersion()).isFile();
    }

    /** The device's media store, which knows the pictures of the camera folder, and contacts (none) */
    public static class DeviceProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Any Uri other than external images gets an empty cursor. It uses the requested columns,
         * or "_id" when none are given.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            // Each camera file becomes one row with ids from 1 upward: three files give ids 1, 2
            // and 3. A missing folder makes `listFiles` return null, which yields an empty cursor.
            File[] files = cameraFolder().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                cursor.addRow(new Object[] {i + 1, files[i].getAbsolutePath()});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File cameraFolder() {
        // This is the DCIM/Camera folder under external storage, shared by the provider and
        // `localPicture`.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
    }

    /** Takes a picture with the device's camera */
    private static void localPicture(String name) throws Exception {
        // The folder is created first, because the output stream cannot create a missing parent
        // directory.
        cameraFolder().mkdirs();
        writeJpeg(new File(cameraFolder(), name));
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 ARGB bitmap is JPEG-encoded at quality 90 into the stream. The
            // try-with-resources closes the file even if compression throws.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The number of items of the type in the user's cloud */
    private int serverCount(String type, String dataTag) throws Exception {
        // Reads `data.<dataTag>` from a GET on `media/<type>` and returns the length of that
        // array.
        return sapi("media/" + type, "get", null).getJSONObject("data")
                .getJSONArray(dataTag).length();
    }
}
