/*
 * Checks how uploads end under Robolectric. A file bigger than the account's quota must bring a
 * dialog, a notice and nothing on the server. An item judged illicit must lose its row and leave a
 * notice naming it. An item deleted while its upload waits in the queue must never reach the
 * server. The queued case holds the upload back with a blocking task on the network executor,
 * released by a latch only after the delete.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.activities.AndroidDisplayManagerTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.DeleteItemsHandler;
import com.gallavio.client.controller.UploadAndNotifyTrigger;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The outcome of uploads: a full server, an item the server refuses and one deleted while queued.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends JobsTestBase {

    @Test
    public void anUploadToAFullServerFailsWithANoticeAndADialog() throws Exception {
        NotificationStorage.getInstance().reset();
        final AndroidMainScreen main = openHome();
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        // More than the 2 GB of the user's plan
        Vector<Long> ids = new Vector<Long>();
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes.
        ids.add(addLocalPicture(pictures, "big.jpg", 3L << 30));

        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(app.getController());
        trigger.start(trigger.createEmptyAction(pictures, ids));
        // The dialog is shown asynchronously, so the test polls until the latest one is showing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        // The server offers plans, so the dialog offers the upgrade (AccountJobsTest follows it)
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                main.getString(R.string.dialog_server_full_subscriptions_enabled)));
        Notification failed = NotificationStorage.getInstance().getMostRecentNotification();
        assertEquals(main.getString(R.string.selective_upload_failed_notification), failed.getShortMessage());
        // The server must still hold zero pictures, so nothing of the refused upload was stored.
        assertEquals(0, sapi("media/picture", "get", null).getJSONObject("data").getJSONArray("pictures").length());
    }

    @Test
    public void anIllicitItemLeavesTheDigitalLifeWithAPermanentNotice() throws Exception {
        NotificationStorage.getInstance().reset();
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        Long id = addLocalPicture(pictures, "bad.jpg", 5);

        // The verdict the upload task passes on (the server replacement gives none)
        new ItemUploadStatusManager().manageItemUploadStatus(id, 5L, pictures.getMetadataTable(),
                pictures.getExcludedMetadataTable(), pictures.getSyncSource());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return NotificationStorage.getInstance().getMostRecentNotification() != null;
            }
        });
        Notification notice = NotificationStorage.getInstance().getMostRecentNotification();
        assertEquals(application.getString(R.string.illicit_item_notification_message), notice.getShortMessage());
        // The detailed message must begin with the file name, and it is the assertion's message,
        // so a failure shows it.
        assertTrue(notice.getDetailedMessage(), notice.getDetailedMessage().startsWith("bad.jpg"));
        // The item's metadata row must be gone, not only flagged.
        assertNull(MediaMetadataUtils.retrieveItemTuple(id, pictures.getMetadataTable()));
    }

    @Test
    public void aPictureDeletedWhileItsUploadWaitsIsNotSentToTheServer() throws Exception {
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        Vector<Long> ids = new Vector<Long>();
        ids.add(addLocalPicture(pictures, "gone.jpg", 5));
        // Holds the blocker task until the delete has been made.
        final CountDownLatch release = new CountDownLatch(1);
        // Uploads run one at a time: this one (never suspended) keeps the selective upload queued
        app.getController().getNetworkTaskExecutor().scheduleTaskWithPriority(new BasicTask() {
            public String getId() {
                return "blocker";
            }
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, 7, TaskType.TYPE_UPLOAD);
        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(app.getController());
        trigger.start(trigger.createEmptyAction(pictures, ids));
        // The user deletes it while its upload waits (a soft delete: the row stays)
        new DeleteItemsHandler(pictures, app.getController()).deleteItems(ids);
        // Only now may the queue move on, so the upload reaches an item that is already deleted.
        release.countDown();
        // An empty task list means the upload either ran or was dropped, so the server can be
        // checked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getController().getNetworkTaskExecutor().getTasks().isEmpty();
            }
        });
        assertEquals(0, sapi("media/picture", "get", null).getJSONObject("data").getJSONArray("pictures").length());
    }
}
