/*
 * Finishes the one-time setup. setupCompleted runs the platform's initial import, starts the first
 * sync with the customization's push delay, and saves that the setup was shown. It then moves to
 * the screen the app flow navigator gives after the setup screen. onResume sets the screen
 * reference used to hide the setup screen, and onDestroy drops it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Controller of the setup screen, shown once after the first login: the local items the user
 * chose are imported, a first sync uploads them, then the application flow goes on.
 */
public abstract class SetupScreenController implements ScreenController {

    private static final String TAG_LOG = SetupScreenController.class.getSimpleName();

    protected final Controller controller;
    protected final Configuration configuration;
    protected final DisplayManager displayManager;
    protected Screen screen;

    public SetupScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Moves the items chosen for the initial import into the digital life of the given sources.
     */
    public abstract void startInitialImport(Vector sources);

    /**
     * Starts the first sync of the given sources after delay milliseconds.
     */
    public abstract void startFirstSync(Vector sources, int delay);

    /**
     * The user confirmed the setup of the given sources: imports, starts the first sync, marks
     * the setup as done and shows the next screen of the flow.
     */
    public void setupCompleted(Vector sources) {
        startInitialImport(sources);
        startFirstSync(sources, controller.getCustomization().getC2SPushDelay());
        // The flag is saved before navigating, so a failure to show the next screen still leaves
        // the setup marked as done.
        configuration.setSetupAlreadyShown(true);
        configuration.save();
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(Controller.SETUP_SCREEN_ID);
        try {
            // screen is null if onResume has not run or onDestroy already ran; the next screen is
            // shown anyway.
            if (screen != null) {
                displayManager.hideScreen(screen);
            }
            displayManager.showScreen(nextScreen);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show next screen " + nextScreen, e);
        }
    }

    public void onResume(Screen screen) {
        this.screen = screen;
    }

    public void onPause() {
    }

    public void onDestroy() {
        screen = null;
    }
}
