/*
 * Drives the sign-in and start-up screens under Robolectric against a local SapiServer stub,
 * following every screen hand-off by taking the app's next started activity intent and building
 * that activity from it. Each test prepares the stored configuration through
 * AppInitializerTest.initLoggedIn. It then clicks through screens or runs the sync service, and
 * checks the screen reached, dialogs, toasts, notifications and saved state. The static helpers
 * next, await, settle and sapi are shared with other job tests. await polls a condition and calls
 * settle between checks. settle idles the main looper and sleeps briefly so the app's own threads
 * can move on, for at most 30 seconds.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.AppInitializerTest;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.stubs.sapi.SapiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Start-up and sign-in jobs that SignInFlowTest does not walk through: the plan selection on a
 * payment-required login, OAuth2, the e-mail request, the old-client exit and the forced logout
 * on changed credentials, against the stubs/ SAPI server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * Created and started in setUp and stopped in tearDown, so every test gets fresh accounts on
     * its own port.
     */
    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; each account string is user:password with an optional flag,
        // giving a normal, an unpaid and a disabled account.
        server = new SapiServer(0, "alice:secret", "dan:secret:unpaid", "bob:secret:disabled");
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aLoginAnsweredPaymentRequiredOpensThePlanSelection() throws Exception {
        // The stored login is a different account from the one typed below, and the pending check
        // flag set here must still be set after the payment-required answer.
        AppInitializerTest.initLoggedIn(server, "alice", "secret").getConfiguration().setCredentialsCheckPending(true);
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_txtserverurl)).setText(url(server));
        ((EditText) login.findViewById(R.id.login_txtusername)).setText("dan");
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText("secret");
        login.findViewById(R.id.login_btnlogin).performClick();

        // The plan screen learns why it was opened only from the intent action.
        assertEquals("paymentRequired", next(AndroidChooseSubscriptionScreen.class).getIntent().getAction());
        assertTrue(AppInitializer.i(app).getConfiguration().getCredentialsCheckPending());
    }

    @Test
    public void oauth2ExchangesTheCodeForATokenAndRefusedTermsRestartFromIntro() throws Exception {
        // The answer carries an expiry; the companion test sends none, and both must end the same
        // way.
        oauth2LoginWithTokenThenRefuseTerms(
                "{\"access_token\":\"at1\",\"refresh_token\":\"rt1\",\"expires_in\":\"3600\"}");
    }

    @Test
    public void oauth2SavesATokenThatGivesNoExpiryAndGoesOnToTheLogin() throws Exception {
        oauth2LoginWithTokenThenRefuseTerms("{\"access_token\":\"at1\",\"refresh_token\":\"rt1\"}");
    }

    /**
     * Walks the OAuth2 screen: the provider answers the code with the given token, which is saved
     * and used for the login; then the user refuses the provider's terms and is back at the intro
     */
    private void oauth2LoginWithTokenThenRefuseTerms(String tokenAnswer) throws Exception {
        // The provider's token endpoint, which this program only calls
        final String[] request = new String[2];
        // Bound to loopback on a free port; the handler copies the Authorization header and the
        // body into request for the assertions after the exchange.
        HttpServer provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        provider.createContext("/token", exchange -> {
            request[0] = exchange.getRequestHeaders().getFirst("Authorization");
            request[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] token = tokenAnswer.getBytes(StandardCharsets.UTF_8);
            // A positive length sends a fixed Content-Length rather than a chunked body.
            exchange.sendResponseHeaders(200, token.length);
            exchange.getResponseBody().write(token);
            exchange.close();
        });
        provider.start();
        try {
            // Empty user and password, then OAuth2 settings; the token endpoint is pointed at the
            // local provider and everything is saved before the screen is built and reads it.
            Configuration configuration = AppInitializerTest.initLoggedIn(server, "", "").getConfiguration();
            configuration.setAuthType(1);
            configuration.setCredentialsCheckPending(true);
            configuration.setOAuth2AccessTokenUri("http://127.0.0.1:" + provider.getAddress().getPort() + "/token");
            configuration.save();
            String redirect = AppInitializer.i(app).getCustomization().getOAuth2RedirectUri();

            AndroidOAuth2Screen screen = Robolectric.buildActivity(AndroidOAuth2Screen.class).setup().get();
            // Lets the screen load its authorization page before the WebView is inspected.
            settle();
            WebView web = (WebView) screen.findViewById(R.id.oauth2_webview);
            Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
            // Dropping the query must leave exactly the configured authorization endpoint; the
            // redirect must match the customization, and state is kept to echo back.
            assertEquals(configuration.getOAuth2AuthTokenUri(), page.buildUpon().clearQuery().build().toString());
            assertEquals(redirect, page.getQueryParameter("redirect_uri"));
            String state = page.getQueryParameter("state");

            // The provider sends the user back with a code: the code buys the token, then the login
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    redirect + "?state=" + state + "&code=c0de"));
            String refused = app.getString(R.string.status_invalid_credentials);
            // The exchange and login finish off the test thread, so this polls until the latest
            // dialog carries the invalid-credentials text.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // Basic auth with user part gallavio-android and an empty password, that is Base64 of
            // the name followed by a colon.
            assertEquals("Basic " + Base64.getEncoder().encodeToString(
                    "gallavio-android:".getBytes(StandardCharsets.UTF_8)), request[0]);
            // grant_type must come first with the code right after and more parameters following,
            // hence the trailing ampersand; the body is the failure message.
            assertTrue(request[1], request[1].contains("grant_type=authorization_code&code=c0de&"));
            // The access token from the answer stays saved although the login that used it was
            // refused.
            assertEquals("at1", configuration.getOAuth2AccessToken());
            // The stubs/ server takes no OAuth2 login: the screen offers to try again
            assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            // Refusing the provider's terms starts again from the intro
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    redirect + "?state=" + state + "&error=ts_cs_disagreed");
            // An error of ts_cs_disagreed on the redirect leads to the intro and finishes the
            // OAuth2 screen.
            next(AndroidIntroScreen.class);
            assertTrue(screen.isFinishing());
        } finally {
            // Stopped with no delay even when an assertion fails, so the port is released.
            provider.stop(0);
        }
    }

    @Test
    public void theEmailRequestSavesAValidAddressInTheProfile() throws Exception {
        AppInitializerTest.initLoggedIn(server, "alice", "secret");
        AndroidEmailRequestScreen screen = Robolectric.buildActivity(AndroidEmailRequestScreen.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.emailrequest_txtemail);

        // Nothing after the at sign: the address is refused with a toast, which settle lets the
        // main looper post.
        email.setText("alice@");
        screen.findViewById(R.id.emailrequest_btncontinue).performClick();
        settle();
        assertEquals(app.getString(R.string.emailrequestscreen_msgInvalidEmail), ShadowToast.getTextOfLatestToast());

        email.setText("alice@example.org");
        screen.findViewById(R.id.emailrequest_btncontinue).performClick();
        // A valid address moves on to the terms screen; the profile is then read straight from the
        // server to see it was stored there.
        next(AndroidTermsOfServiceScreen.class);
        JSONObject generic = sapi(server, "alice", "profile", "get", null).getJSONObject("data")
                .getJSONObject("user").getJSONObject("generic");
        assertEquals("alice@example.org", generic.getString("useremail"));
        // The pending e-mail request flag is cleared once the address is saved.
        assertFalse(AppInitializer.i(app).getConfiguration().getEmailRequestPending());
    }

    @Test
    public void anOutdatedClientStopsAtTheExitScreen() throws Exception {
        // Setting the key directly makes the home screen send the user to the exit screen at
        // start-up.
        AppInitializerTest.initLoggedIn(server, "alice", "secret").getConfiguration()
                .saveBooleanKey("EXIT_APP_BECAUSE_OF_OLD_CLIENT", true);
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        Activity exit = next(AndroidExitFromOldClientScreen.class);
        exit.findViewById(R.id.exitfromoldclient_btnexit).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void changedCredentialsWithHomeOpenGoStraightToTheLoginWithItsWarning() throws Exception {
        // The password was changed on the server since the last login; "Sync now" on home
        AndroidMainScreen main = syncNowOnHome("alice", "old");
        // The stored password no longer matches the server's, so the manual sync ends at the login
        // screen without the welcome screen.
        Activity login = next(AndroidLoginScreen.class);
        ArrayList<View> shown = new ArrayList<View>();
        // findViewsWithText gathers every view showing the warning; exactly one means the crouton
        // appears once.
        login.getWindow().getDecorView().findViewsWithText(shown,
                app.getString(R.string.warning_bar_invalid_credentials), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aUserDisabledWithHomeOpenGoesToTheWelcomeThenIsToldOnLogin() throws Exception {
        // A disabled account's sync leads to the welcome screen instead; the reason only appears
        // after login is tapped there.
        AndroidMainScreen main = syncNowOnHome("bob", "secret");
        next(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnlogin).performClick();
        next(AndroidLoginScreen.class);
        // Lets the login attempt made on opening bring up its dialog.
        settle();
        assertEquals(app.getString(R.string.message_user_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(main.isFinishing());
    }

    @Test
    public void changedCredentialsLogOutInBackgroundWithANotificationThenTheLogin() throws Exception {
        // The password was changed on the server since the last login; home is in the background
        home("alice", "old").pause().stop();
        AppInitializer initializer = AppInitializer.i(app);
        // Starts a push sync through the handler, with home already stopped, and runSync then
        // carries it out in the service.
        new AutoSyncServiceHandler(app).startSync("push", AppInitializerTest.sources(initializer, 16));
        runSync();

        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        String changed = app.getString(R.string.notification_invalid_credentials);
        // Notification text is read from the android.text extra; await polls until one matches,
        // and the assertion below fails if the 30 seconds ran out.
        await(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> changed.equals(String.valueOf(n.extras.getCharSequence("android.text")))));
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> changed.equals(String.valueOf(n.extras.getCharSequence("android.text")))));
        // The credentials check stays pending until the user logs in again.
        assertTrue(initializer.getConfiguration().getCredentialsCheckPending());

        // The next start asks for the password again, skipping the welcome screen, with the warning
        // crouton, which goes with the login screen
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        Activity login = next(AndroidLoginScreen.class);
        String warning = app.getString(R.string.warning_bar_invalid_credentials);
        ArrayList<View> shown = new ArrayList<View>();
        login.getWindow().getDecorView().findViewsWithText(shown, warning, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText("secret");
        login.findViewById(R.id.login_btnlogin).performClick();
        // The list is reused, so it is emptied to count only what the main screen shows.
        shown.clear();
        // Accepting the terms and continuing the setup are needed before the main screen is
        // started.
        next(AndroidTermsOfServiceScreen.class).findViewById(R.id.termsofservice_btnaccept).performClick();
        next(AndroidSetupScreen.class).findViewById(R.id.setup_btncontinue).performClick();
        next(AndroidMainScreen.class).getWindow().getDecorView().findViewsWithText(shown, warning,
                View.FIND_VIEWS_WITH_TEXT);
        // After a successful login the main screen no longer shows the warning.
        assertEquals(0, shown.size());
    }

    /** Opens home for a user past the first-run flow, with the given password */
    private ActivityController<AndroidMainScreen> home(String user, String password) throws Exception {
        // pastFirstRun marks the first-run steps done so home moves on to the main screen; it is
        // saved before home starts.
        JobsTestBase.pastFirstRun(AppInitializerTest.initLoggedIn(server, user, password).getConfiguration()).save();
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        // One-element array so the lambda can hand back the intent it took.
        Intent[] home = new Intent[1];
        await(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The main screen is built from the intent home started, so it gets the same extras.
        return Robolectric.buildActivity(AndroidMainScreen.class, home[0]).setup();
    }

    /** "Sync now" on the home screen of the user, whose sync the sync service runs */
    private AndroidMainScreen syncNowOnHome(String user, String password) throws Exception {
        AndroidMainScreen main = home(user, password).get();
        // Simulates choosing the sync-now menu entry with an item that carries only its id.
        main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.menuid_mainscreen_syncnow, 0, 0, ""));
        runSync();
        return main;
    }

    /** Runs the sync that the app asked the sync service for */
    private void runSync() {
        // Other service starts may be queued first; they are skipped until the one whose OPERATION
        // is START_SYNC, so such a start must have been queued.
        Intent sync = shadowOf(app).getNextStartedService();
        while (!AutoSyncService.START_SYNC.equals(sync.getStringExtra(AutoSyncService.OPERATION))) {
            sync = shadowOf(app).getNextStartedService();
        }
        // Creates the service with that intent and delivers it as a start command, which runs the
        // sync.
        Robolectric.buildService(AutoSyncService.class, sync).create().startCommand(0, 1);
    }

    // ------------------------------------------------------------ helpers shared with the other job tests

    static String url(SapiServer server) {
        // The sync endpoint on the stub's port, as typed into the login screen.
        return "http://127.0.0.1:" + server.getPort() + "/sync";
    }

    /**
     * Waits for the app to start the next screen, checks it is the expected one and starts it.
     */
    static <T extends Activity> T next(Class<T> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // An intent without a component is taken off the queue and the next one is waited for, so
        // only explicit screen starts count.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertNotNull("no screen after waiting for " + expected.getSimpleName(), started[0]);
        // The class name must match exactly; a subclass or another screen fails here.
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The screen is built from the very intent the app sent and taken through setup.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Lets the app's threads and the main looper work until the condition holds, for at most 30 s */
    static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; the condition is checked before each settle, so one already true
        // returns at once, and on timeout this just returns and callers assert.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    /** Lets the app's threads and the main looper run what they started */
    static void settle() {
        // Runs work already queued on the main thread, then gives background threads 50 ms and
        // runs what they posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set rather than swallowing it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer of a SAPI call made to the server as the user (password "secret") */
    static JSONObject sapi(SapiServer server, String user, String name, String action, String body) throws Exception {
        // Calls /sapi/name with the action as query parameter; the password is always secret, so
        // only accounts created with it can be used.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/sapi/" + name + "?action=" + action).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        // A null body makes a GET; otherwise the body is POSTed as UTF-8 JSON.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so only a successful answer is parsed.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
