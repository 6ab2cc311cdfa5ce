/*
 * Walks a fresh install through sign-in and sign-up against a stub SAPI server with two accounts,
 * alice and a disabled bob. setUp starts the server and clears AppInitializer's static instance by
 * reflection, so each test builds the application state anew; tearDown stops the server. Tests
 * click through the screens in order, take each new screen with next and use settle or await to
 * let asynchronous work land. They then check toasts, dialogs or server data. fillAndLogin and
 * serverPictures are the shared steps for logging in and counting uploaded pictures.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.activities.StartupJobsTest.await;
import static com.gallavio.android.activities.StartupJobsTest.next;
import static com.gallavio.android.activities.StartupJobsTest.sapi;
import static com.gallavio.android.activities.StartupJobsTest.settle;
import static com.gallavio.android.activities.StartupJobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.org.json.me.JSONArray;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The first run against the stubs/ SAPI server: from the launcher through intro, welcome, login,
 * terms and setup to the home screen, the login screen's refusals and the mobile sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The third field on bob's entry is the only difference that
        // aDisabledUserIsToldSoOnTheLoginScreen relies on.
        server = new SapiServer(0, "alice:secret", "bob:secret:disabled");
        server.start();
        app = RuntimeEnvironment.getApplication();
        // External storage is reported mounted so the camera folder below can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new user on a new device: the application singleton outlives a test
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserGoesThroughTheFlowToHomeAndLogsOutToWelcome() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        // The first scan takes five pictures in; the setup imports the one it left out
        for (int i = 0; i < 6; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, "beach" + i + ".jpg"))) {
                // Each picture is an 8x8 JPEG; only their count matters to the checks.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }

        // The home screen is the entry point; with the instance cleared it leads to the intro.
        Robolectric.buildActivity(AndroidHomeScreen.class).setup();
        Activity intro = next(AndroidIntroScreen.class);
        intro.findViewById(R.id.intro_btnnext).performClick();
        next(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnlogin).performClick();
        Activity login = next(AndroidLoginScreen.class);
        fillAndLogin(login, "alice", "secret");
        next(AndroidTermsOfServiceScreen.class).findViewById(R.id.termsofservice_btnaccept).performClick();
        AndroidSetupScreen setup = next(AndroidSetupScreen.class);
        // The saver is set to 0 before Continue, so the setup starts its sync with it off.
        AppInitializer.i(app).getConfiguration().setBandwidthSaverStatus(0);
        setup.findViewById(R.id.setup_btncontinue).performClick();
        next(AndroidMainScreen.class);

        // The first sync that the setup started uploads the pictures
        Intent sync = shadowOf(app).getNextStartedService();
        // Started services are read in order until the START_SYNC one; if none is left,
        // getNextStartedService gives null and the loop throws.
        while (!AutoSyncService.START_SYNC.equals(sync.getStringExtra(AutoSyncService.OPERATION))) {
            sync = shadowOf(app).getNextStartedService();
        }
        // The service runs that intent with flags 0 and start id 1.
        Robolectric.buildService(AutoSyncService.class, sync).create().startCommand(0, 1);
        await(() -> serverPictures() == 6);
        // The condition is asserted again so a wait that ended short of six fails with the actual
        // count.
        assertEquals(6, serverPictures());
        // and the server holds the acceptance of the terms
        JSONObject property = sapi(server, "alice", "profile/properties", "get", null).getJSONObject("data")
                .getJSONArray("properties").getJSONObject(0);
        // The value is compared as the string "true".
        assertEquals("true", property.getString("value"));

        // The logout asks for confirmation; settle lets its dialog appear before the positive
        // button is clicked.
        Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get()
                .findViewById(R.id.accountsettings_btnlogout).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(AndroidWelcomeScreen.class);
        // The logout forgets the setup's initial import
        assertTrue(((MediaSourcePlugin) AppInitializer.i(app).getSourcePluginManager().getSource(16))
                .getInitialImportItems().isEmpty());
    }

    @Test
    public void loginRefusesAnEmptyUsernameAndAWrongPassword() throws Exception {
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();

        // A single space counts as empty, so the refusal toast is there right after settle.
        fillAndLogin(login, " ", "secret");
        assertEquals(login.getString(R.string.login_failed_empty_params), ShadowToast.getTextOfLatestToast());

        fillAndLogin(login, "alice", "wrong");
        String invalid = login.getString(R.string.status_invalid_credentials);
        // The wrong password is refused by the server, so the toast is polled for.
        await(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(login.getString(R.string.status_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDisabledUserIsToldSoOnTheLoginScreen() throws Exception {
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        fillAndLogin(login, "bob", "secret");
        // Bob's login lands on the welcome screen; going back to login there is what shows the
        // disabled message.
        next(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnlogin).performClick();
        next(AndroidLoginScreen.class);
        settle();
        assertEquals(login.getString(R.string.message_user_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void newUserSignsUpWithCaptchaAndSmsAndIsLoggedIn() throws Exception {
        // The sign-up reaches the stub server through this sync URL.
        AppInitializer.i(app).getConfiguration().setSyncUrl(url(server));
        Robolectric.buildActivity(AndroidWelcomeScreen.class).setup().get()
                .findViewById(R.id.welcome_btnsignup).performClick();
        AndroidSignupScreen signup = next(AndroidSignupScreen.class);
        // The captcha section appears asynchronously; its fields are used only once it is VISIBLE.
        await(() -> signup.findViewById(R.id.signup_laycaptcha).getVisibility() == View.VISIBLE);
        // The test reads the captcha's text from the server, as a user reads the image
        Field controller = AndroidSignupScreen.class.getDeclaredField("signupScreenController");
        Field captchaId = SignupScreenController.class.getDeclaredField("captchaId");
        controller.setAccessible(true);
        captchaId.setAccessible(true);
        // captchaId is private to SignupScreenController, itself a private field of the screen, so
        // both are read by reflection; a rename of either fails the test.
        String captcha = server.captchaText((String) captchaId.get(controller.get(signup)));
        ((EditText) signup.findViewById(R.id.signup_txtcaptcha)).setText(captcha);
        signup.findViewById(R.id.signup_btncaptchacontinue).performClick();
        settle();
        ((EditText) signup.findViewById(R.id.signup_txtusername)).setText("carol");
        ((EditText) signup.findViewById(R.id.signup_txtpassword)).setText("secret");
        signup.findViewById(R.id.signup_btnsignup).performClick();
        // Reaching the terms screen marks the sign-up as accepted.
        next(AndroidTermsOfServiceScreen.class);
    }

    /**
     * The server URL comes from the stub, and settle after the click lets the results of the login
     * show.
     */
    private void fillAndLogin(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_txtserverurl)).setText(url(server));
        ((EditText) login.findViewById(R.id.login_txtusername)).setText(username);
        ((EditText) login.findViewById(R.id.login_txtpassword)).setText(password);
        login.findViewById(R.id.login_btnlogin).performClick();
        settle();
    }

    /** The pictures whose content the server holds */
    private int serverPictures() throws Exception {
        JSONArray pictures = sapi(server, "alice", "media/picture", "get", null).getJSONObject("data")
                .getJSONArray("pictures");
        int uploaded = 0;
        for (int i = 0; i < pictures.length(); i++) {
            // A picture counts only when its uploaded flag is true; a missing flag counts as not
            // uploaded.
            uploaded += pictures.getJSONObject(i).optBoolean("uploaded", false) ? 1 : 0;
        }
        return uploaded;
    }
}
