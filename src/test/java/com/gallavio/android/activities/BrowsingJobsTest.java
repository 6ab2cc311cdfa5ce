/*
 * Robolectric tests drive the home screen through source tabs, rotation, the first-use balloon,
 * folder and device browsing, search and label filters, and check where each back press leads.
 * Each test puts items on the stub server with the base class helpers, pulls them in with refresh,
 * opens home and picks a tab by its source id. The private helpers give await polling conditions
 * on the source view's adapters and walk view trees to find pictures, folders and devices by name.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.android.source.media.music.MusicFullView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Home and browsing: the source tabs, the summary and the views of a source with their filters.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobsTest extends JobsTestBase {

    @Test
    public void theSourceTabSurvivesARotationAndBackGoesToTheSummaryThenOut() throws Exception {
        // setup() takes the activity to resumed; the controller is kept because recreate() is only
        // reachable through it.
        ActivityController<AndroidMainScreen> home = Robolectric.buildActivity(AndroidMainScreen.class).setup();
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        showTab(home.get(), 16);

        // recreate() replaces the activity with a new instance, so the screen is read through
        // home.get() only after it and settle().
        home.recreate();
        settle();
        AndroidMainScreen main = home.get();
        assertEquals(pictures, main.getCurrentFullSourceView().getSourcePlugin());
        assertEquals(Integer.valueOf(16), main.getSupportActionBar().getSelectedTab().getTag());

        // The first back leaves the source view for the tab tagged -123456, which the test name
        // calls the summary; the second back finishes the activity.
        main.onBackPressed();
        settle();
        assertEquals(null, main.getCurrentFullSourceView());
        assertEquals(Integer.valueOf(-123456), main.getSupportActionBar().getSelectedTab().getTag());
        main.onBackPressed();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstUseBalloonIsShownOnce() throws Exception {
        final AndroidMainScreen main = openHome();
        final TextView balloon = (TextView) main.findViewById(R.id.mainscreen_lblballoon);
        // The balloon appears asynchronously, so it is polled rather than checked at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return balloon.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(balloon.getText().length() > 0);
        balloon.performClick();
        settle();
        assertEquals(View.GONE, balloon.getVisibility());

        // A second activity in the same app must keep the balloon gone; the 20 settles give it
        // time to show if the dismissal were lost.
        AndroidMainScreen again = Robolectric.buildActivity(AndroidMainScreen.class).setup().get();
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertEquals(View.GONE, again.findViewById(R.id.mainscreen_lblballoon).getVisibility());
    }

    @Test
    public void aSourceViewFollowsTheItemsThatASyncBrings() throws Exception {
        // The item is synced before home opens, so the view starts with one item.
        cloudPicture("a.jpg");
        refresh(16);
        AndroidMainScreen main = openHome();
        final AndroidFullSourceView pictures = showTab(main, 16);
        await(count(pictures, 1));

        // This item is synced while the view is shown, so the view must pick it up by itself.
        cloudPicture("b.jpg");
        refresh(16);
        await(count(pictures, 2));
        assertEquals(2, thumbnails(pictures).size());
        // with the thumbnails (the 16x16 pictures) that the sync downloads
        for (final View thumbnail : thumbnails(pictures)) {
            // Thumbnails load after the items appear; each must end showing a bitmap 16 pixels
            // wide, as cloudPicture makes them.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return showsPicture(thumbnail);
                }
            });
        }
    }

    @Test
    public void theMusicTabListsTheTracks() throws Exception {
        // 4096 zero bytes stand for the track content; only the item's listing is checked.
        cloudItem("audio", "song.mp3", "audio/mpeg", new byte[4096]);
        refresh(512);
        AndroidMainScreen main = openHome();
        AndroidFullSourceView music = showTab(main, 512);
        assertTrue(music instanceof MusicFullView);
        await(count(music, 1));
    }

    @Test
    public void browsesTheFoldersOfTheOnlyDeviceAndBackClimbsTheTree() throws Exception {
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        // Folder 100 is top level (parent -1) and folder 101 sits under it; the first local item
        // is moved into 101, so Trip holds one of the two pictures.
        SourcePlugin source = refresh(16);
        Table folders = app.getSourcePluginManager().getFoldersSource().getFoldersTable();
        addFolder(folders, 100, "Camera", -1);
        addFolder(folders, 101, "Trip", 100);
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.retrieveItemTuple(localIds(source)[0],
                source.getMetadataTable()), "parent_folder_id", 101L, source.getMetadataTable());

        AndroidMainScreen main = openHome();
        AndroidFullSourceView pictures = showTab(main, 16);
        FullSourceViewController controller = pictures.getController();
        controller.filterFromRootFolder();
        settle();
        // One device: its folders are shown at once
        assertEquals("phone", controller.getDeviceFilter().getName());
        // Each open asserts the controller's filter now names the folder tapped.
        open(pictures, "Camera");
        open(pictures, "Trip");
        await(count(pictures, 1));

        // Each back climbs one level: Trip to Camera, Camera to the root, then the root to no
        // filter with both pictures, without finishing the activity.
        main.onBackPressed();
        settle();
        assertEquals("Camera", controller.getFolderFilter().getName());
        main.onBackPressed();
        settle();
        assertEquals(Folders.createOrRetrieveFolderRoot(), controller.getFolderFilter());
        main.onBackPressed();
        settle();
        assertTrue(!controller.isFiltered());
        await(count(pictures, 2));
        assertTrue(!main.isFinishing());
    }

    @Test
    public void foldersOpensTheDevicesAndFoldersAndBackClimbsOutAndInAgain() throws Exception {
        // Two folders on two device names give the device list two entries; beach.jpg goes into
        // Camera, city.jpg into no folder.
        String camera = sapi("media/folder", "save", "{\"data\":{\"name\":\"Camera\",\"devicename\":\"phone\"}}")
                .getJSONObject("data").getString("id");
        sapi("media/folder", "save", "{\"data\":{\"name\":\"Scans\",\"devicename\":\"laptop\"}}");
        sapi("media/picture", "save", "{\"data\":{\"name\":\"beach.jpg\",\"size\":0,"
                + "\"mimetype\":\"image/jpeg\",\"folder\":\"" + camera + "\"}}");
        cloudPicture("city.jpg");
        refresh(16);
        AndroidMainScreen main = openHome();
        AndroidFullSourceView pictures = showTab(main, 16);

        tapSideMenu(main, R.id.menuid_mainscreen_folders);
        await(devices(pictures, 2));
        open(pictures, "phone");
        open(pictures, "Camera");
        await(count(pictures, 1));
        // Two backs go from Camera to the phone's folders, then to the device list.
        main.onBackPressed();
        main.onBackPressed();
        await(devices(pictures, 2));

        // Back from the devices shows the pictures again, then goes to the summary
        main.onBackPressed();
        await(count(pictures, 2));
        main.onBackPressed();
        settle();
        assertEquals(null, main.getCurrentFullSourceView());
        // Reopening the tab and Folders must show the devices again; open asserts laptop can be
        // entered.
        showTab(main, 16);
        tapSideMenu(main, R.id.menuid_mainscreen_folders);
        await(devices(pictures, 2));
        open(pictures, "laptop");
    }

    @Test
    public void searchesAndFiltersByALabelAndBackClearsTheFilter() throws Exception {
        String beach = cloudPicture("beach.jpg");
        cloudPicture("city.jpg");
        sapi("label", "save", "{\"data\":{\"name\":\"Holiday\",\"type\":\"picture\",\"items\":[\"" + beach + "\"]}}");
        refresh(16);
        AndroidMainScreen main = openHome();
        AndroidFullSourceView pictures = showTab(main, 16);
        await(count(pictures, 2));

        assertNotNull(pictures.searchBar);
        // "cit" matches city.jpg only; back then clears the search and both show again.
        pictures.setSearchBarText("cit");
        await(count(pictures, 1));
        main.onBackPressed();
        await(count(pictures, 2));

        // Only beach.jpg carries the Holiday label, so the list has one entry and tapping it
        // leaves one picture.
        pictures.showLabelsFragment();
        settle();
        ListView labels = (ListView) main.findViewById(R.id.labels_list);
        assertEquals(1, labels.getAdapter().getCount());
        shadowOf(labels).performItemClick(0);
        settle();
        await(count(pictures, 1));
        // The title is passed as the failure message so a mismatch shows what was displayed.
        String title = String.valueOf(main.getSupportActionBar().getTitle());
        assertTrue(title, title.startsWith("Holiday"));

        // Back shows the labels again, then leaves them with the filter cleared
        main.onBackPressed();
        settle();
        // After the first back the labels show again while the label filter is still set.
        assertTrue(pictures.getController().isFilteredByLabel());
        main.onBackPressed();
        await(count(pictures, 2));
    }

    // ------------------------------------------------------------ helpers

    private static Callable<Boolean> count(final AndroidFullSourceView view, final int n) {
        // The adapter is null until the view has loaded, which counts as not yet met.
        return new Callable<Boolean>() {
            public Boolean call() {
                return view.getMetadataAdapter() != null && view.getMetadataAdapter().getCount() == n;
            }
        };
    }

    /** Whether the view shows a 16 pixel wide picture, as cloudPicture makes */
    private static boolean showsPicture(View view) {
        // An ImageView ends the search: true only for a BitmapDrawable with a bitmap 16 wide,
        // otherwise false without looking further.
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null
                    && ((BitmapDrawable) image).getBitmap().getWidth() == 16;
        }
        // The loop condition holds the ViewGroup check, so a view that is neither an image nor a
        // group returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsPicture(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static Callable<Boolean> devices(final AndroidFullSourceView view, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: the controller is at the root folder filter, which lists
                // devices, and the device adapter has n entries.
                return view.getController().isFilteredByRootFolder() && view.deviceAdapter.getCount() == n;
            }
        };
    }

    private static void addFolder(Table folders, long id, String name, long parentId) throws Exception {
        // The table is opened for the insert and closed in finally even when a field name or the
        // insert fails.
        folders.open();
        try {
            Tuple folder = folders.createNewRow(id);
            folder.setField(folders.getColIndexOrThrow(Folders.FOLDER_NAME), name);
            // Every folder made here belongs to device "phone", the one device the folder test
            // expects.
            folder.setField(folders.getColIndexOrThrow(Folders.FOLDER_DEVICE_NAME), "phone");
            folder.setField(folders.getColIndexOrThrow(Folders.FOLDER_TYPE), Folders.FOLDER_TYPE_NORMAL);
            folder.setField(folders.getColIndexOrThrow(Folders.FOLDER_PARENT_ID), parentId);
            folder.setField(folders.getColIndexOrThrow(Folders.FOLDER_LAST_UPDATE), 0L);
            folders.insert(folder);
        } finally {
            folders.close();
        }
    }

    /** Taps the folder or device with the given name in the source view */
    private static void open(AndroidFullSourceView view, String name) throws Exception {
        View thumbnail = null;
        // Up to 100 settles, stopping as soon as a thumbnail with that name shows in the grid.
        for (int i = 0; i < 100 && thumbnail == null; i++) {
            settle();
            thumbnail = find(view.gridView, name);
        }
        assertNotNull("no folder or device " + name, thumbnail);
        touch(thumbnail, false);
        FullSourceViewController controller = view.getController();
        // The controller names the tapped item through its folder filter when one is set,
        // otherwise through its device filter.
        assertEquals(name, controller.isFilteredByFolder() ? controller.getFolderFilter().getName()
                : controller.getDeviceFilter().getName());
    }

    private static View find(View view, String name) {
        // A folder or device thumbnail with a matching type but another name returns null without
        // searching its children; one whose folder or device is null falls through to the later
        // branches.
        if (view instanceof FolderThumbnailView && ((FolderThumbnailView) view).getFolder() != null) {
            return name.equals(((FolderThumbnailView) view).getFolder().getName()) ? view : null;
        } else if (view instanceof DeviceThumbnailView && ((DeviceThumbnailView) view).getDevice() != null) {
            return name.equals(((DeviceThumbnailView) view).getDevice().getName()) ? view : null;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
