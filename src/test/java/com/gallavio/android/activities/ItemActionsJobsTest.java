/*
 * Runs item actions through the real screens under Robolectric: pictures are put on the test
 * server, refreshed into source 16, and then acted on from the home screen, the open item screen
 * or a share. Each test then checks the result on the server, in an adapter, on disk or in the
 * notification history. Because the actions finish on background tasks, the tests wait with await
 * on a Callable until it holds. The retry test puts PlannedRuns in place of the network executor's
 * timer, so the test itself decides when each rescheduled attempt runs.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ShareItemsHandler;
import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Actions on items: play a selection, remove from a label, delete from the device, share to a
 * social service or by MMS, receive a text shared by another app.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsJobsTest extends JobsTestBase {

    @Test
    public void playsTheSelectedItemsOnly() throws Exception {
        cloudPicture("a.jpg");
        cloudPicture("b.jpg");
        cloudPicture("c.jpg");
        refresh(16);
        AndroidMainScreen main = openHome();
        AndroidFullSourceView pictures = showTab(main, 16);

        // Three pictures are shown and the action mode comes from select(pictures, 2). The pager
        // of the opened screen must count 2 pages, not 3, so the unselected picture is left out of
        // the play.
        select(pictures, 2).getMenu().performIdentifierAction(R.id.menuid_multiselect_play, 0);
        AndroidOpenItemScreen screen = next(AndroidOpenItemScreen.class);
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.openitem_pager)).getAdapter().getCount());
    }

    @Test
    public void removesASelectedItemFromTheLabelShown() throws Exception {
        final AndroidFullSourceView pictures = showTripLabel();
        ActionMode mode = select(pictures, 1);
        // Removing from a label is asserted visible here because the view is filtered by a label.
        assertTrue(mode.getMenu().findItem(R.id.menuid_multiselect_removefromlabel).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_removefromlabel, 0);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both sides must drop from two items to one: the server's "Trip" label and the
                // adapter of the filtered view.
                return serverLabel("Trip").length() == 1 && pictures.getMetadataAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void aRemovalThatMeetsNetworkErrorsIsTriedAgainAtTheStrategysTimesThenShowsItsFailure()
            throws Exception {
        AndroidFullSourceView pictures = showTripLabel();
        final String failed = application.getString(R.string.remove_from_label_failed_notification_title);
        final Callable<Boolean> failureShown = new Callable<Boolean>() {
            public Boolean call() {
                Notification last = NotificationStorage.getInstance().getMostRecentNotification();
                return last != null && failed.equals(last.getShortMessage());
            }
        };
        // Installed before the removal starts, so every reschedule of the task lands in the lists
        // of planned instead of on a real timer.
        final PlannedRuns planned = new PlannedRuns(app.getNetworkTaskExecutor());
        // With the server down, every attempt of the removal ends in a network error and asks the
        // strategy for a delay.
        server.stop();
        long attemptStart = System.currentTimeMillis();
        select(pictures, 1).getMenu().performIdentifierAction(R.id.menuid_multiselect_removefromlabel, 0);
        RescheduleStrategy strategy = new DefaultRescheduleStrategy();
        // One loop pass for each attempt the strategy gives a delay for. If delays existed for
        // attempts 1 to 3 and attempt 4 gave -1, three planned runs would be fired by hand, and
        // the failure of the last run would be the one that must show the notice.
        for (int attempt = 1; strategy.computeNextRescheduleDelay(attempt) != -1; attempt++) {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !planned.times.isEmpty();
                }
            });
            // Planned at the end of the attempt, the strategy's delay ahead
            long attemptEnd = planned.times.remove(0) - strategy.computeNextRescheduleDelay(attempt);
            // Subtracting the delay gives the moment the reschedule was computed, which must fall
            // inside this attempt's window. Example: start 1000, delay 5000, planned 6200 gives an
            // end of 1200, which is within the window.
            assertTrue(attemptEnd >= attemptStart && attemptEnd <= System.currentTimeMillis());
            // The failure notice must not appear while the strategy still allows another attempt.
            assertFalse(failureShown.call());
            // The time comes
            attemptStart = System.currentTimeMillis();
            // attemptStart is reset before the run, so the next window begins exactly when this
            // attempt starts.
            planned.tasks.remove(0).run();
        }
        await(failureShown);
        // After the last attempt, nothing further may be planned.
        assertTrue(planned.times.isEmpty());
    }

    @Test
    public void removesTheOpenedItemFromTheLabelShown() throws Exception {
        touch(thumbnails(showTripLabel()).elementAt(0), false);
        AndroidOpenItemScreen screen = next(AndroidOpenItemScreen.class);
        // menuItemSelected returns true only when the opened screen handled the action itself.
        assertTrue(screen.menuItemSelected(R.id.menuid_multiselect_removefromlabel));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverLabel("Trip").length() == 1;
            }
        });
    }

    @Test
    public void deletesALocalOnlyItemFromTheDevice() throws Exception {
        SourcePlugin pictures = app.getSourcePluginManager().getSource(16);
        // The item exists only on the device, so the delete has no server copy to remove. The test
        // expects its file under getFilesDir with the same name.
        Long id = addLocalPicture(pictures, "mine.jpg", 5);
        final File file = new File(application.getFilesDir(), "mine.jpg");
        app.getDisplayManager().showOpenItemScreen(pictures, id, new Long[] {id});
        AndroidOpenItemScreen screen = next(AndroidOpenItemScreen.class);

        assertTrue(screen.menuItemSelected(R.id.menuid_multiselect_delete));
        // The delete asks for confirmation first, and settle lets the dialog appear before its
        // positive button is pressed.
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file disappears on a background task, so the test polls for it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !file.exists();
            }
        });
    }

    @Test
    public void sharesToASocialServiceAfterAuthorizingIt() throws Exception {
        shareToFacebook(false);
    }

    @Test
    public void theAuthorizationGoesOnWhenItsScreenIsRecreatedDuringTheLogin() throws Exception {
        shareToFacebook(true);
    }

    /** Shares a picture to Facebook, authorizing it first; recreate turns the screen meanwhile */
    private void shareToFacebook(boolean recreate) throws Exception {
        cloudPicture("a.jpg");
        final SourcePlugin pictures = refresh(16);
        AndroidMainScreen main = openHome();
        final ExternalServiceCache cache = app.getController().getExternalServiceCache();
        // The cache is filled asynchronously, so the test waits until the facebook entry exists
        // before using it.
        cache.refreshServiceCache();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cache.getCachedService("facebook") != null;
            }
        });
        // The service must start unauthorized, so the share has to go through the authenticator
        // screen first.
        assertTrue(!cache.getCachedService("facebook").isAuthorized());
        // The Facebook app, whose sign-in the SDK stand-in answers
        ResolveInfo katana = new ResolveInfo();
        katana.activityInfo = new ActivityInfo();
        katana.activityInfo.packageName = "com.facebook.katana";
        katana.activityInfo.name = "com.facebook.katana.ProxyAuth";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent()
                .setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth"), katana);

        Vector<Long> ids = new Vector<Long>();
        ids.add(localIds(pictures)[0]);
        // The service is unauthorized, so sharing starts the authenticator screen instead of the
        // send screen. nextIntent then picks up that intent.
        new ShareItemsHandler(pictures, main, app.getController()).shareItemsWithService(ids,
                cache.getCachedService("facebook"));
        // setup runs onCreate with no saved state, so the controller's initScreen starts the
        // authentication. For "facebook", that starts the login screen for a result.
        ActivityController<AndroidServiceAuthenticatorScreen> screen = Robolectric.buildActivity(
                AndroidServiceAuthenticatorScreen.class, nextIntent()).setup();
        AndroidServiceAuthenticatorScreen authenticator = screen.get();
        ShadowActivity.IntentForResult login = shadowOf(authenticator).getNextStartedActivityForResult();
        // The login intent recorded for a result must also be the next activity the application
        // saw started.
        assertEquals(login.intent, shadowOf(application).getNextStartedActivity());
        final AndroidFacebookLoginScreen facebook = Robolectric.buildActivity(AndroidFacebookLoginScreen.class,
                login.intent).setup().get();
        // The login screen finishes once it has set its result, and that result is what gets
        // handed back below.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return facebook.isFinishing();
            }
        });
        if (recreate) {
            // recreate passes a saved state. The new instance takes the listener returned by
            // onRetainCustomNonConfigurationInstance and registers through setScreen, so the
            // result below still reaches the controller's listener.
            authenticator = screen.recreate().get();
        }
        // receiveResult matches the intent to its request code and calls onActivityResult. On
        // success, the token is saved on a separate thread.
        shadowOf(authenticator).receiveResult(login.intent, shadowOf(facebook).getResultCode(),
                shadowOf(facebook).getResultIntent());

        AndroidSendItemScreen send = next(AndroidSendItemScreen.class);
        // The controller hides the screen once the token is saved, and that finishes the current
        // authenticator, the recreated one when recreate is true.
        assertTrue(authenticator.isFinishing());
        assertTrue(cache.getCachedService("facebook").isAuthorized());
        ArrayList<View> account = new ArrayList<View>();
        // The send screen must show the authorized account exactly once.
        send.getWindow().getDecorView().findViewsWithText(account, "Facebook as Facebook User:",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, account.size());
        assertTrue(shadowOf(send).clickMenuItem(R.id.menuid_senditem_send));
        awaitSentNotice(send, "Facebook");
    }

    @Test
    public void sharesAPictureByMmsToTwoPhoneNumbers() throws Exception {
        // Registers PhoneBook for the contacts authority, so the recipients field's suggestions
        // are read from its rows.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        cloudPicture("a.jpg");
        refresh(16);
        final ExternalServiceCache cache = app.getController().getExternalServiceCache();
        cache.refreshServiceCache();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cache.getCachedService("mms") != null;
            }
        });
        ActionMode mode = select(showTab(openHome(), 16), 1);
        mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
        // Share opens the submenu, and its MMS entry leads to the send screen for that service.
        mode.getMenu().performIdentifierAction(R.id.menuid_share_via_mms, 0);
        AndroidSendItemScreen send = next(AndroidSendItemScreen.class);
        // The user picks two contacts from the suggestions of the recipients field
        MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) send.findViewById(R.id.senditem_txtto);
        // The click listener needs a parent whose adapter holds the suggestions, so a ListView is
        // built around the field's own adapter. Positions 0 and 1 pick the first two suggestions.
        ListView suggestions = new ListView(send);
        suggestions.setAdapter(to.getAdapter());
        to.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        to.getOnItemClickListener().onItemClick(suggestions, null, 1, 1);
        // The text is set as the two picks would leave it, each name followed by a comma.
        to.setText("Bob, Carol, ");
        TextView subject = (TextView) send.findViewById(R.id.senditem_txtsubject);
        // The subject field is asserted visible before it is filled.
        assertEquals(View.VISIBLE, subject.getVisibility());
        subject.setText("Holiday");
        assertTrue(shadowOf(send).clickMenuItem(R.id.menuid_senditem_send));
        // The server answers the export it recorded
        awaitSentNotice(send, "MMS");
    }

    @Test
    public void aSharedTextBecomesATextFileOfTheFilesSource() throws Exception {
        SourcePlugin files = app.getSourcePluginManager().getSource(256);
        // The same subject is shared twice. Each pass waits until the files source counts n items,
        // so the second share starts only after the first is stored.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(AndroidReceiveShareScreen.class, new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "list")
                    .putExtra(Intent.EXTRA_TEXT, "milk, eggs")).setup();
            final int n = i + 1;
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return localIds(app.getSourcePluginManager().getSource(256)).length == n;
                }
            });
        }
        File folder = new File(((FileSourcePlugin) files).getDefaultStoreToDirectory());
        assertEquals("milk, eggs", new String(Files.readAllBytes(new File(folder, "list.txt").toPath()),
                StandardCharsets.UTF_8));
        // The second share with the same subject may not overwrite list.txt and ends as
        // list(1).txt.
        assertTrue(new File(folder, "list(1).txt").isFile());
        // The first local id is expected to be the first share, whose name column keeps the plain
        // name.
        assertEquals("list.txt", MediaMetadataUtils.retrieveItemTuple(localIds(files)[0], files.getMetadataTable())
                .getStringField(files.getMetadataTable().getColIndexOrThrow("name")));
    }

    @Test
    public void aSharedTextGoesToANewNumberedFileNextToAnEarlierOne() throws Exception {
        final SourcePlugin files = app.getSourcePluginManager().getSource(256);
        File folder = new File(((FileSourcePlugin) files).getDefaultStoreToDirectory());
        // The folder may not exist yet, so it is created before the earlier file is written into
        // it.
        folder.mkdirs();
        File earlier = new File(folder, "list(1).txt");
        Files.write(earlier.toPath(), "keep me".getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(AndroidReceiveShareScreen.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "list")
                .putExtra(Intent.EXTRA_TEXT, "milk, eggs")).setup();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return localIds(files).length == 1;
            }
        });
        assertEquals("keep me", new String(Files.readAllBytes(earlier.toPath()), StandardCharsets.UTF_8));
        // With only list(1).txt present, the new share becomes list(2).txt and leaves the earlier
        // file's content untouched.
        assertEquals("milk, eggs", new String(Files.readAllBytes(new File(folder, "list(2).txt").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Waits for the notice that the items were sent to the service */
    private static void awaitSentNotice(AndroidSendItemScreen send, String service) throws Exception {
        // The expected text is the success message with the service name put in place of its
        // placeholder.
        final String sent = send.getString(R.string.send_item_success_notification_message)
                .replace("${SERVICE_NAME}", service);
        await(new Callable<Boolean>() {
            public Boolean call() {
                Notification last = NotificationStorage.getInstance().getMostRecentNotification();
                return last != null && sent.equals(last.getShortMessage());
            }
        });
    }

    /** Stands in for the clock of the app's TaskExecutor: keeps each planned run until the test lets its time come */
    private static class PlannedRuns extends Timer {
        /**
         * times and tasks are filled in step, so index i of one belongs to index i of the other.
         * The test removes both at index 0 together.
         */
        final Vector<Long> times = new Vector<Long>();
        final Vector<TimerTask> tasks = new Vector<TimerTask>();

        PlannedRuns(TaskExecutor executor) throws Exception {
            // A daemon timer, so its thread never keeps the JVM alive. No task is ever run by it.
            super(true);
            // Reflection replaces the executor's private timer field, so its later schedule calls
            // reach this object.
            Field timer = TaskExecutor.class.getDeclaredField("timer");
            timer.setAccessible(true);
            timer.set(executor, this);
        }

        /**
         * Only this overload is overridden: it records the task and its time instead of scheduling
         * it, and the test runs the task later. Other Timer overloads keep their normal behaviour.
         */
        public void schedule(TimerTask task, Date time) {
            tasks.add(task);
            times.add(time.getTime());
        }
    }

    /** Shows the pictures tab of the home screen filtered by the server label "Trip" of two pictures */
    private AndroidFullSourceView showTripLabel() throws Exception {
        String a = cloudPicture("a.jpg");
        String b = cloudPicture("b.jpg");
        // Saves a picture label holding both uploaded items on the server before the refresh, so
        // the refresh brings the label to the device.
        sapi("label", "save", "{\"data\":{\"name\":\"Trip\",\"type\":\"picture\",\"items\":[\""
                + a + "\",\"" + b + "\"]}}");
        refresh(16);
        AndroidMainScreen main = openHome();
        AndroidFullSourceView pictures = showTab(main, 16);
        pictures.showLabelsFragment();
        settle();
        // Row 0 of the labels list is expected to be "Trip", and the click applies it as the
        // filter asserted below.
        shadowOf((ListView) main.findViewById(R.id.labels_list)).performItemClick(0);
        settle();
        assertTrue(pictures.getController().isFilteredByLabel());
        return pictures;
    }

    /** The device's contacts, with the phone numbers of two of them */
    public static class PhoneBook extends ItemScreensTest.DeviceProvider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the phone data URI is answered here, and every other URI goes to the parent
            // provider.
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return super.query(uri, projection, selection, args, order);
            }
            // addRow throws IllegalArgumentException when a row's length differs from the
            // projection, so callers must ask for exactly three columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, "Bob", "+15550001"});
            cursor.addRow(new Object[] {2, "Carol", "+15550002"});
            return cursor;
        }
    }
}
