package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.UploadAndNotifyTrigger;
import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The outcome of uploads: a full server and an item the server refuses.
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
        ids.add(addLocalPicture(pictures, "big.jpg", 3L << 30));

        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(app.getController());
        trigger.start(trigger.createEmptyAction(pictures, ids));
        await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(message, message.startsWith(main.getString(R.string.dialog_server_full)));
        Notification failed = NotificationStorage.getInstance().getMostRecentNotification();
        assertEquals(main.getString(R.string.selective_upload_failed_notification), failed.getShortMessage());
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
        assertTrue(notice.getDetailedMessage(), notice.getDetailedMessage().startsWith("bad.jpg"));
        assertNull(MediaMetadataUtils.retrieveItemTuple(id, pictures.getMetadataTable()));
    }
}
