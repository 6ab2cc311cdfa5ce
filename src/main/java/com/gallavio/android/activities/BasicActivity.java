package com.gallavio.android.activities;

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
        AppInitializer.i(this).getDisplayManager().screenResumed(this);
        Monitor monitor = getMonitor();
        if (monitor != null) {
            monitor.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        AppInitializer.i(this).getDisplayManager().screenPaused(this);
        Monitor monitor = getMonitor();
        if (monitor != null) {
            monitor.onActivityPaused(this);
        }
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

    private Monitor getMonitor() {
        synchronized (BasicActivity.class) {
            if (monitorHelper == null) {
                monitorHelper = new MonitorHelper(AppInitializer.i(this).getCustomization());
            }
            return monitorHelper.getMonitor();
        }
    }

    /**
     * Makes the banners on this screen match the given croutons (none if the screen does not
     * show croutons). Must run on the UI thread.
     */
    public void showCroutons(List<CroutonContent> croutons) {
        if (showCrouton()) {
            croutonBar.show(croutons);
        }
    }
}
