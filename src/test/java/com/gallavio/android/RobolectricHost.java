package com.gallavio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.stubs.sapi.SapiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README's start command: Robolectric stands in for the device. It builds
 * the launcher activity, follows each activity that the app starts, prints which screen is showing
 * and saves a PNG of it under target/screens. It starts the SAPI server replacement on 127.0.0.1,
 * with the user demo:demo, and points the app's server URL setting at it. It is no test: surefire
 * runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobolectricHost {

    /**
     * Caps the walk so that screens starting each other in a cycle cannot run forever.
     */
    private static final int MAX_SCREENS = 20;

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // demo:demo matches the login that act types in.
        SapiServer server = new SapiServer(0, "demo:demo");
        server.start();
        // The server URL is saved before the launcher activity is built, so the first screen
        // already uses it.
        Configuration configuration = AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration();
        configuration.setSyncUrl("http://127.0.0.1:" + server.getPort() + "/sync");
        configuration.save();
        Activity activity = Robolectric.buildActivity(AndroidHomeScreen.class).setup().get();
        // Ends when no further activity is started, or after MAX_SCREENS screens.
        for (int n = 1; activity != null && n <= MAX_SCREENS; n++) {
            settle();
            String name = activity.getClass().getSimpleName();
            // e.g. "03-AndroidLoginScreen.png"; the number keeps the files in the order they were
            // shown.
            File png = new File(dir, String.format("%02d-%s.png", n, name));
            screenshot(activity, png);
            System.out.println("Showing screen " + name + " (" + png + ")");
            act(activity);
            Intent next = null;
            // The app's threads (e.g. the login) may take a while to start the next screen
            for (int i = 0; next == null && i < 100; i++) {
                // Up to 100 rounds of 100 ms, about 10 s per screen, for the next start to appear.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    // An activity started from the application context is recorded on the
                    // application, not on the activity.
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            // An intent without an explicit component ends the walk. The next activity is built
            // with the intent so that it sees its extras.
            activity = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * What the user does on the screens of the first run: goes past the intro, chooses to log in,
     * logs in as demo:demo, accepts the terms and confirms the setup.
     */
    private static void act(Activity activity) {
        // Dispatches on the simple class name. Other screens get no action, and the walk waits for
        // them to start another screen on their own.
        switch (activity.getClass().getSimpleName()) {
            case "AndroidIntroScreen":
                activity.findViewById(R.id.intro_btnnext).performClick();
                break;
            case "AndroidWelcomeScreen":
                activity.findViewById(R.id.welcome_btnlogin).performClick();
                break;
            case "AndroidLoginScreen":
                ((EditText) activity.findViewById(R.id.login_txtusername)).setText("demo");
                ((EditText) activity.findViewById(R.id.login_txtpassword)).setText("demo");
                activity.findViewById(R.id.login_btnlogin).performClick();
                break;
            case "AndroidTermsOfServiceScreen":
                activity.findViewById(R.id.termsofservice_btnaccept).performClick();
                break;
            case "AndroidSetupScreen":
                activity.findViewById(R.id.setup_btncontinue).performClick();
                break;
            default:
                break;
        }
    }

    /** Lets the app's background work and the main looper finish what they started. */
    private static void settle() throws InterruptedException {
        // A fixed pause of about 2 s; nothing checks that the work has actually finished.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Measured and laid out at 480x800 px whatever the configured screen, so every PNG has the
        // same size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
