/*
 * Robolectric tests of the account screens for user alice against the SapiServer stub. Each test
 * starts from the logged-in app built by AppInitializerTest.initLoggedIn, with the setup marked as
 * shown. The tests drive the screens by clicks and dialog buttons through the answer helper. They
 * check the outcome both on screen and directly on the stub, through the sapi helper that reads
 * and writes alice's data. Stopping the server mid-test turns the second half of some tests into
 * the failure case. The helpers await, next, settle, url, sapi and find come from other test
 * classes and are used only through their calls.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.activities.AndroidDisplayManagerTest.find;
import static com.gallavio.android.activities.StartupJobsTest.await;
import static com.gallavio.android.activities.StartupJobsTest.next;
import static com.gallavio.android.activities.StartupJobsTest.sapi;
import static com.gallavio.android.activities.StartupJobsTest.settle;
import static com.gallavio.android.activities.StartupJobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.controller.GracePeriodHandler;
import com.gallavio.client.controller.UploadAndNotifyTrigger;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.stubs.sapi.SapiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The account jobs: quota in the account settings, choosing and cancelling a plan from the account
 * settings or a full server's upload, unsubscribing and the grace-period warning, for a user of
 * the stubs/ SAPI server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private SapiServer server;
    private Application app;
    private AppInitializer initializer;

    @Before
    public void setUp() throws Exception {
        server = new SapiServer(0, "alice:secret");
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Logs alice in with the same credentials the server was started with.
        initializer = AppInitializerTest.initLoggedIn(server, "alice", "secret");
        // Saved on top of what initLoggedIn already saved.
        initializer.getConfiguration().setSetupAlreadyShown(true);
        initializer.getConfiguration().save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accountSettingsShowTheUserAndTheQuotaOrThatItIsUnavailable() throws Exception {
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        TextView quota = (TextView) account.findViewById(R.id.accountsettings_lblquota);
        // The quota arrives asynchronously, so the label is polled until it has text before
        // comparing.
        await(() -> quota.getText().length() > 0);
        // A new account on the stub uses none of its 2 GB quota, hence 0.0%.
        assertEquals("0.0% of 2 GB used", quota.getText().toString());
        assertEquals("alice", ((TextView) account.findViewById(R.id.accountsettings_lblusername)).getText().toString());

        // With the server stopped, the second screen's quota lookup fails and shows the
        // unavailable string instead of a figure.
        server.stop();
        TextView noQuota = (TextView) Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get()
                .findViewById(R.id.accountsettings_lblquota);
        await(() -> noQuota.getText().length() > 0);
        assertEquals(app.getString(R.string.accountsettings_lblQuotaUnavailable), noQuota.getText().toString());
    }

    @Test
    public void aUserLogsInAndReachesThePlansFromTheAccountSettingsAndFromAFullServer() throws Exception {
        // Puts back the pending check that initLoggedIn cleared, so this login goes through the
        // screens that follow a credential check: terms, setup and then main.
        initializer.getConfiguration().setCredentialsCheckPending(true);
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_txtserverurl)).setText(url(server));
        ((EditText) login.findViewById(R.id.login_txtusername)).setText("alice");
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText("secret");
        // Each next(...) call expects the named activity to be the next one started.
        login.findViewById(R.id.login_btnlogin).performClick();
        next(AndroidTermsOfServiceScreen.class).findViewById(R.id.termsofservice_btnaccept).performClick();
        next(AndroidSetupScreen.class).findViewById(R.id.setup_btncontinue).performClick();
        next(AndroidMainScreen.class);

        // The login learnt that the server offers plans: the account settings open them
        Activity choose = openPlans();
        // The choices list has a Plus entry but none for Free.
        View plus = find(choose.findViewById(R.id.choosesubscription_laychoices), "Plus");
        assertNull(find(choose.findViewById(R.id.choosesubscription_laychoices), "Free"));
        // Confirming the Plus question subscribes, then the app returns to the main screen and the
        // stub records the plan as plus.
        answer(plus, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AndroidMainScreen.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("plus", subscription().getString("plan"));

        // The current plan now offers to cancel its renewal
        choose = openPlans();
        // With a current plan, the unsubscribe label reads "cancel renewal".
        TextView cancel = (TextView) choose.findViewById(R.id.choosesubscription_lblUnsubscribe);
        assertEquals(app.getString(R.string.choosesubscription_lblCancel_renewal), cancel.getText().toString());
        answer(cancel, DialogInterface.BUTTON_POSITIVE);
        await(() -> app.getString(R.string.choosesubscription_msgUpdateSucceeded).equals(ShadowToast.getTextOfLatestToast()));
        // The stub records the cancellation as status "canceled".
        assertEquals("canceled", subscription().getString("status"));
        assertEquals(AndroidMainScreen.class.getName(), nextScreen().getComponent().getClassName());

        // Back on the 2 GB plan, a bigger picture fills the quota: the "server full" dialog offers the upgrade
        SourcePlugin pictures = initializer.getSourcePluginManager().getSource(16);
        UploadAndNotifyTrigger trigger = new UploadAndNotifyTrigger(initializer.getController());
        // 3L << 30 is 3,221,225,472 bytes (3 GiB), more than the 2 GB quota, so the upload fills
        // the server.
        trigger.start(trigger.createEmptyAction(pictures,
                new Vector<Long>(Collections.singleton(JobsTestBase.addLocalPicture(pictures, "big.jpg", 3L << 30)))));
        String upgrade = app.getString(R.string.dialog_server_full_upgrade_option);
        // Waits for any dialog whose window contains a view with the upgrade option text.
        await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upgrade) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upgrade).performClick();
        // The upgrade opens the plan screen with the "updatePlan" action, the same action the
        // account settings use.
        assertEquals("updatePlan", next(AndroidChooseSubscriptionScreen.class).getIntent().getAction());
    }

    @Test
    public void unsubscribingCancelsThePlanOrTellsWhyItFailed() throws Exception {
        // Saves a plus plan on the stub directly, so there is a subscription to cancel.
        sapi(server, "alice", "subscription", "save", "{\"data\":{\"subscription\":{\"plan\":\"plus\"}}}");
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        answer(account.findViewById(R.id.accountsettings_btnunsubscribe), DialogInterface.BUTTON_POSITIVE);
        String done = app.getString(R.string.accountsettings_msgUnsubscribeSucceeded);
        await(() -> done.equals(lastDialogMessage()));
        assertEquals(done, lastDialogMessage());
        assertEquals("canceled", subscription().getString("status"));

        // With the server down, the same confirmation ends in the network-error message behind the
        // "Unsubscribing failed: " prefix.
        server.stop();
        answer(account.findViewById(R.id.accountsettings_btnunsubscribe), DialogInterface.BUTTON_POSITIVE);
        String failed = "Unsubscribing failed: " + app.getString(R.string.status_network_error);
        await(() -> failed.equals(lastDialogMessage()));
        assertEquals(failed, lastDialogMessage());
    }

    @Test
    public void aCancelledNoQuotaUserIsWarnedOncePerSessionOfTheDeletion() throws Exception {
        // The stubs/ server has no role or deletion date: the handler's server lookups answer them
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The deletion date is written as a UTC basic timestamp, for example 20240101T120000Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // (3 * 24 + 1) hours is 262,800,000 ms. The extra hour keeps more than three full days
        // left while the test runs, so the warning reads "3 days".
        final String deleteDate = format.format(new Date(System.currentTimeMillis() + (3 * 24 + 1) * 3600 * 1000L));
        // The overrides replace the server lookups: the role is NOQUOTA and the subscription is a
        // canceled free plan with the computed deletion date. configuration is the field the
        // handler inherits.
        GracePeriodHandler handler = new GracePeriodHandler(initializer.getController()) {
            protected RoleHandler getRoleHandler() {
                return new RoleHandler(configuration) {
                    public List<UserRole> getRoles() {
                        return Collections.singletonList(UserRole.NOQUOTA);
                    }
                };
            }

            protected SubscriptionHandler getSubscriptionHandler() {
                return new SubscriptionHandler(configuration) {
                    public SubscriptionInfo getCurrentSubscriptionInfo() {
                        return new SubscriptionInfo("free", null, deleteDate, "canceled");
                    }
                };
            }
        };
        // The About screen only serves as the activity on which the warning dialog is shown.
        AndroidAboutScreen screen = Robolectric.buildActivity(AndroidAboutScreen.class).setup().get();
        handler.checkStatus(screen);
        await(() -> lastDialogMessage() != null);
        assertEquals("Your account will be suspended in 3 days.", lastDialogMessage());

        // After the reset, any dialog found must come from the second check.
        ShadowAlertDialog.reset();
        handler.checkStatus(screen);
        // The sleep and settle give a background check time to show a dialog before asserting that
        // none was shown this session.
        Thread.sleep(300);
        settle();
        assertNull(lastDialogMessage());
    }

    // ------------------------------------------------------------ helpers

    /** The plan screen as the account settings' subscription button opens it, once it shows the plans */
    private Activity openPlans() throws Exception {
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        View button = account.findViewById(R.id.accountsettings_btnsubscription);
        // The subscription button is visible only when plans are offered; it is asserted visible
        // here.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Activity choose = next(AndroidChooseSubscriptionScreen.class);
        assertEquals("updatePlan", choose.getIntent().getAction());
        View plans = choose.findViewById(R.id.choosesubscription_laysubcontainer);
        // The plan container turns visible once the plans have loaded.
        await(() -> plans.getVisibility() == View.VISIBLE);
        return choose;
    }

    /** Clicks the view and presses the given button of the question it asks */
    private static void answer(View view, int button) throws Exception {
        // Resetting first ensures the dialog found is the one opened by this click.
        ShadowAlertDialog.reset();
        view.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting again after taking the dialog lets lastDialogMessage see only dialogs raised
        // by the button press.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        // Lets the work started by the button run before the caller checks its result.
        settle();
    }

    private static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog was shown since the last reset; String.valueOf turns
        // the CharSequence message into a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private Intent nextScreen() throws Exception {
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // intent out. getNextStartedActivity consumes the queued entry it returns.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    private JSONObject subscription() throws Exception {
        // Reads the data.subscription object of alice's subscription from the stub.
        return sapi(server, "alice", "subscription", "get", null).getJSONObject("data").getJSONObject("subscription");
    }
}
