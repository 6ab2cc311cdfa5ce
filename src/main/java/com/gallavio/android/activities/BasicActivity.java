package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.ui.CroutonContent;

import java.util.List;

/**
 * Base of the application's screens. On resume and pause it tells the display manager which
 * screen is current and reports the visit to the monitor. A screen whose showCrouton() is true
 * shows the croutons (notice banners) of the display manager at the top of its content.
 */
public class BasicActivity extends SherlockFragmentActivity implements CroutonBar.Host {

    private static final String TAG_LOG = BasicActivity.class.getSimpleName();

    private static MonitorHelper monitorHelper;

    private final CroutonBar croutonBar = new CroutonBar(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.i(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenResumed(this);
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, the reverse of onResume, so the report comes while the
        // screen is still resumed.
        screenPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppInitializer.i(this).getDisplayManager().screenStopped(this);
    }

    /**
     * @return true if this screen shows croutons
     */
    protected boolean showCrouton() {
        return false;
    }

    /**
     * Tells the display manager which screen is current and reports the visit to the monitor; the
     * sign-in screens, which cannot extend this class, call it too.
     */
    static void screenResumed(Activity screen) {
        AppInitializer.i(screen).getDisplayManager().screenResumed(screen);
        Monitor monitor = getMonitor(screen);
        // With no monitor, the visit is only told to the display manager.
        if (monitor != null) {
            monitor.onActivityResumed(screen);
        }
    }

    static void screenPaused(Activity screen) {
        AppInitializer.i(screen).getDisplayManager().screenPaused(screen);
        Monitor monitor = getMonitor(screen);
        if (monitor != null) {
            monitor.onActivityPaused(screen);
        }
    }

    private static Monitor getMonitor(Activity screen) {
        // Locked on the class because every screen, of either base class, shares one helper. It is
        // built once, from the customization reached through the first screen that asks.
        synchronized (BasicActivity.class) {
            if (monitorHelper == null) {
                monitorHelper = new MonitorHelper(AppInitializer.i(screen).getCustomization());
            }
            return monitorHelper.getMonitor();
        }
    }

    /**
     * Makes the banners on this screen match the given croutons (none if the screen does not
     * show croutons). Must run on the UI thread.
     */
    public void showCroutons(List<CroutonContent> croutons) {
        // A screen that does not show croutons ignores the list, so its CroutonBar never adds a
        // view to the content.
        if (showCrouton()) {
            croutonBar.show(croutons);
        }
    }
}
