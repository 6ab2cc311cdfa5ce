/*
 * Checks how the app opens cloud items on its open-item screens, with a stub server behind it:
 * videos and files leave through a VIEW intent, and music goes to a bound background service. Each
 * test seeds an item, gets its source through refresh, opens the first local id and presses play.
 * It then checks the intent, dialog, notification or player status that follows. The music tests
 * build and bind the service here and give the shadow media player fixed media info; stopMusic
 * tears that down after each test. ForcedOrder pins one interleaving of download bus messages.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.android.services.SyncJobsTest;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Viewing and playback: videos and files open in an external app, music plays in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends JobsTestBase {

    @Test
    public void playsACloudVideoInAnExternalPlayerThroughItsStreamableVersion() throws Exception {
        cloudItem("video", "clip.mp4", "video/mp4", new byte[2048]);
        playFirst(128, AndroidOpenItemScreen.class);
        Intent player = nextIntent();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        // the version the server reports, not the download of the item
        assertTrue(player.getDataString(), player.getDataString().startsWith("http://127.0.0.1:" + server.getPort() + "/stream/"));
    }

    @Test
    public void aVideoStillUploadingAsksWhetherToRetryDownloadOrCancel() throws Exception {
        // Only the video's metadata is saved, a size of 2048 and a mimetype with no content sent,
        // which is the state the test name calls still uploading.
        sapi("media/video", "save", "{\"data\":{\"name\":\"clip.mp4\",\"size\":2048,\"mimetype\":\"video/mp4\"}}");
        playFirst(128, AndroidOpenItemScreen.class);
        // The dialog appears asynchronously, so the latest one is polled for rather than read
        // right after the click.
        Dialog question = SyncJobsTest.await(() -> ShadowDialog.getLatestDialog());
        View dialog = question.getWindow().getDecorView();
        // Each of the three choices is looked up by its localized text in the dialog's view tree;
        // a null means that label is absent.
        assertNotNull(AndroidDisplayManagerTest.find(dialog, app.getLocalization().getLanguage("open_video_play_xcoding")));
        assertNotNull(AndroidDisplayManagerTest.find(dialog, app.getLocalization().getLanguage("open_video_play_retry")));
        assertNotNull(AndroidDisplayManagerTest.find(dialog, app.getLocalization().getLanguage("open_video_play_after_download")));
    }

    @Test
    public void downloadsACloudFileAndOpensIt() throws Exception {
        cloudItem("file", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        playFirst(256, AndroidOpenFileScreen.class);
        Intent viewer = nextIntent();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer's data is a file URI; its path must name the downloaded copy, which must
        // exist as a regular file.
        File opened = new File(viewer.getData().getPath());
        assertEquals("notes.txt", opened.getName());
        assertTrue(opened.isFile());
    }

    @Test
    public void aPreviewDownloadThatEndsWhileTheFileIsSavedForPlayDoesNotEndThatSave() throws Exception {
        cloudItem("file", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        // The screen's preview download ends only after Play has scheduled the file's download,
        // and the file's download starts only after the preview's end has reached every handler
        ForcedOrder order = new ForcedOrder();
        // Registered before the screen opens, so it hears the preview download's messages from the
        // start.
        BusService.registerMessageHandler(DownloadTaskMessage.class, order);
        try {
            playFirst(256, AndroidOpenFileScreen.class);
            Intent viewer = nextIntent();
            // A count of 0 shows afterTheSave saw the preview end, so the forced order really ran
            // before the viewer opened.
            assertEquals(0, order.previewEnded.getCount());
            assertTrue(new File(viewer.getData().getPath()).isFile());
        } finally {
            // afterTheSave is registered during the run by ForcedOrder itself, so both handlers
            // are unregistered here, even when an assertion fails.
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, order);
            BusService.unregisterMessageHandler(DownloadTaskMessage.class, order.afterTheSave);
        }
    }

    @Test
    public void musicPlaysInTheBackgroundWithANotificationAndPausesWhenTheHeadsetIsUnplugged() throws Exception {
        cloudItem("audio", "song.mp3", "audio/mpeg", new byte[4096]);
        SourcePlugin music = refresh(512);
        bindMusicService();

        playFirstTrack(music);
        // The notification checks only run once the player reports status 2.
        await(status(music, 2));
        NotificationManager notifications =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, titled with the file name without its extension.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("song", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast for audio about to leave the
        // headset, as when it is unplugged.
        application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        // Any status other than 2 passes once the broadcast has been handled.
        assertTrue(music.getItemPlayer().getStatus() != 2);
    }

    @Test
    public void onMobileDataWithTheSaverOnTheUserIsAskedBeforeARemoteTrackStreams() throws Exception {
        cloudItem("audio", "song.mp3", "audio/mpeg", new byte[4096]);
        SourcePlugin music = refresh(512);
        // Saver status 1, an active mobile network and no Wi-Fi info together make the setting
        // this test expects to bring the question.
        app.getConfiguration().setBandwidthSaverStatus(1);
        ConnectivityManager connectivity =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, type, subtype, availability and state: a connected,
        // available mobile network with subtype 0.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        bindMusicService();

        playFirstTrack(music);
        TrackPlaybackQuestion question = next(TrackPlaybackQuestion.class);
        // While the question is open, the playback stays PENDING, so nothing streams before the
        // user answers.
        assertEquals(Playback.PlaybackMode.PENDING, music.getItemPlayer().getPlayback().getPlaybackMode());
        // The play-all answer finishes the question screen and lets the track reach status 2.
        question.findViewById(R.id.btnPlayAll).performClick();
        assertTrue(question.isFinishing());
        await(status(music, 2));
    }

    private BackgroundMusicPlayerService service;

    /** The service keeps its player in a static field: it is stopped and forgotten after each test */
    @After
    public void stopMusic() throws Exception {
        // The service exists only in tests that bound it; the static field below is cleared after
        // every test.
        if (service != null) {
            BackgroundMusicPlayerService.stop(application);
            // stop goes through the application first; onDestroy is then called directly because
            // the service was only built by Robolectric.
            service.onDestroy();
        }
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which would fail
        // every test's teardown.
        Field player = BackgroundMusicPlayerService.class.getDeclaredField("embeddedPlayer");
        player.setAccessible(true);
        player.set(null, null);
    }

    // ------------------------------------------------------------ helpers

    /** Opens the first item of the source, brought by a refresh, on its screen and presses play */
    private void playFirst(int sourceId, Class<? extends Activity> screenClass) throws Exception {
        SourcePlugin source = refresh(sourceId);
        Long[] ids = localIds(source);
        // ids[0] is opened with the whole id list; a source with no items would throw on the index
        // here.
        app.getDisplayManager().showOpenItemScreen(source, ids[0], ids);
        Activity screen = next(screenClass);
        final View play = screen.findViewById(R.id.openitem_btnplay);
        // The play button may be hidden when the screen opens; await polls until it is VISIBLE and
        // only then is it clicked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return play.getVisibility() == View.VISIBLE;
            }
        });
        play.performClick();
    }

    private void bindMusicService() {
        // Every data source reports a 60000 ms duration and a 0 ms preparation delay, so the
        // shadow player can prepare any track the service gives it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        // Any bindService call for this component then connects to the binder that this service
        // instance returned from onBind.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundMusicPlayerService.class), service.onBind(new Intent()));
    }

    private void playFirstTrack(SourcePlugin music) throws Exception {
        Long[] ids = localIds(music);
        app.getDisplayManager().showOpenItemScreen(music, ids[0], ids);
        // Opening the track screen is what starts play; no button is pressed.
        next(AndroidOpenTrackScreen.class);
    }

    /**
     * The two latches force one order. A preview_path message with code 1 waits for an item_path
     * message with code 0. That code 0 registers afterTheSave and then releases the wait, so
     * afterTheSave is already in place for the preview's later messages. An item_path message with
     * code 1 then waits until afterTheSave sees preview_path code 3.
     */
    private static class ForcedOrder implements BusMessageHandler {
        final CountDownLatch saveScheduled = new CountDownLatch(1);
        final CountDownLatch previewEnded = new CountDownLatch(1);
        /** Registered once the save has registered its own handler, so it hears a message after it */
        final BusMessageHandler afterTheSave = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                DownloadTaskMessage dm = (DownloadTaskMessage) message;
                if ("preview_path".equals(dm.getColumnName()) && dm.getMessageCode() == 3) {
                    previewEnded.countDown();
                }
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };

        public void receiveMessage(BusMessage message) {
            // The cast holds because it is only registered for DownloadTaskMessage.
            DownloadTaskMessage dm = (DownloadTaskMessage) message;
            try {
                if ("preview_path".equals(dm.getColumnName()) && dm.getMessageCode() == 1) {
                    saveScheduled.await(10, TimeUnit.SECONDS);
                } else if ("item_path".equals(dm.getColumnName()) && dm.getMessageCode() == 0) {
                    BusService.registerMessageHandler(DownloadTaskMessage.class, afterTheSave);
                    saveScheduled.countDown();
                } else if ("item_path".equals(dm.getColumnName()) && dm.getMessageCode() == 1) {
                    // Each wait lasts at most 10 seconds and its boolean result is ignored, so a
                    // timeout lets the message through and shows up as a nonzero count in the
                    // test.
                    previewEnded.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // receiveMessage cannot throw checked exceptions, so an interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * The poll rereads the player's status on each call, so await sees changes as they happen.
     */
    private static Callable<Boolean> status(final SourcePlugin music, final int status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return music.getItemPlayer().getStatus() == status;
            }
        };
    }
}
