package com.gallavio.android.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AllSourcesSummaryFragment;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller for the applications home. It is responsible for showing the 
 * available sources tabs and synchronize them. Moreover, it manages the 
 * creations of sources tabs.
 */
public class AndroidMainScreenController extends MainScreenController implements FragmentGenerator {

    private static final String TAG_LOG = AndroidMainScreenController.class.getSimpleName();

    private static final String CURRENT_TABS_TAG = "CURRENT_TABS_TAG";
    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";
    
    protected final Context context;

    protected final AutoSyncServiceHandler autoSyncServiceHandler;
    
    private NotificationBarController notificationBarController;

    public AndroidMainScreenController(Context context, Controller controller,
                                  AndroidMainScreen screen) {

        // A new network status object is created for each controller.
        super (controller, screen, PlatformFactory.createNetworkStatus());

        // Keep the application context
        this.context = context.getApplicationContext();

        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
    }

    /**
     * Starts a synchronization using the AutoSyncServiceHandler.
     */
    @Override
    protected void fireSynchronization(String syncType, Vector syncSources, boolean reset, int direction) {
        // starts a background synchronization
        autoSyncServiceHandler.startSync(syncType, syncSources);
    }

    /**
     * Executes various platform-dependent tasks to prepare the start of a
     * synchronization
     */
    @Override
    protected void executeRefreshStartTasks() {
        super.executeRefreshStartTasks();
        // Avoid going to sleep for WiFi
        AppInitializer.i(context).acquireWiFiLock(context);
    }

    /**
     * Executes various platform-dependent tasks to end the push refresh
     * procedure
     */
    @Override
    protected void executeRefreshEndTasks() {
        super.executeRefreshEndTasks();
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public void backPressed() {
        // A PimView gets the back event first; when it does not consume it, the all-sources
        // summary (widget id ALL_SOURCES_SUMMARY_ID) is shown.
        if (currentTab != null && currentTab instanceof PimView) {
            PimView pv = ((PimView) currentTab);
            if (!pv.backPressed()) {
                showDetailedSourceScreen(MainScreenController.ALL_SOURCES_SUMMARY_ID);
            }
        } else {
            super.backPressed();
        }

    }
    
    /**
     * Save the status of the displayed tabs to be recovered when the main screen will be recreated
     * @param state
     */
    public void saveTabsState(Bundle state) {
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveTabsState");
        }
        
        if(state==null) {
            return;
        }

        // Tabs are stored by class-derived tag, not by instance, so they can be found again after
        // the activity is recreated.
        Vector<Widget> currentTabs = getTabs();
        
        if (currentTabs!=null) {
            String[] tabsTag = new String[currentTabs.size()];
            for (int i=0;i<currentTabs.size();++i) {
                Widget tab = currentTabs.get(i);
                tabsTag[i] = getFragmentUniqueId((Fragment) tab);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Saving tab tag: " + tabsTag[i]);
                }
            }
            state.putStringArray(CURRENT_TABS_TAG, tabsTag);
        }
        
        // A null current tab gives a null tag, and restoreTabsState then leaves the current tab as
        // it was.
        String currentTabTag = getFragmentUniqueId((Fragment) getCurrentTab());
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Saving current tab tag: " + currentTabTag);
        }
        state.putString(CURRENT_TAB_TAG, currentTabTag);
    }
    
    /**
     * Restore the main screen to the situation as it was when it has been saved by calling the
     * method saveTabsState
     * @param state
     */
    public void restoreTabsState(Bundle state) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restoreTabsState");
        }
        
        if(state==null) {
            return;
        }
        
        String[] currentTabsTag = state.getStringArray(CURRENT_TABS_TAG);
        
        if (currentTabsTag!=null) {
            for (String tabTag : currentTabsTag) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Restoring tab: " + tabTag);
                }

                // Fragments that are no longer attached, or are not Widgets, are skipped silently.
                Fragment fragment = FragmentHelper.findFragment((FragmentActivity)mainScreen, tabTag);
                if (fragment instanceof Widget) {
                    newWidgetCreated((Widget) fragment);
                }
            }
        }
        
        String currentTabTag = state.getString(CURRENT_TAB_TAG);
        if (currentTabTag != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Restoring current tab: " + currentTabTag);
            }
            Fragment fragment = FragmentHelper.findFragment((FragmentActivity)mainScreen, currentTabTag);
            if (fragment instanceof Widget) {
                currentTab = (Widget) fragment;
                // The current tab is registered again; it may also appear in the tab list restored
                // above.
                newWidgetCreated(currentTab);
            }
        }

        // Hide fragments other than the current tab so they are removed from the UI
        // but not from the Activity attached fragments
        for (Widget tab : getTabs()) {
            if (tab != getCurrentTab()) {
                FragmentHelper.hideFragment((FragmentActivity)mainScreen, (Fragment) tab);
            }
        }
    }

    /**
     * Create a fragment from the given widget id
     */
    @Override
    public Fragment createFragment(int widgetId) {
        Fragment newFragment = null;
        switch (widgetId) {
            // ALL_SOURCES_SUMMARY_ID is the id of the all-sources summary; other ids are source ids
            // resolved through the plugin manager.
            case MainScreenController.ALL_SOURCES_SUMMARY_ID: {
                newFragment = new AllSourcesSummaryFragment();
                break;
            }
            default: {
                SourcePlugin sourcePlugin = sourcePluginManager.getSource(widgetId);
                if (sourcePlugin != null) {
                    Widget syncSourceWidget = sourcePlugin.createSourceDetailedWidget();
                    newFragment = (Fragment) syncSourceWidget;
                }
                break;
            }
        }

        if (newFragment != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Created fragment for widget id " + widgetId);
            }

            // Every created fragment is registered as a widget before being returned; a null
            // result means an unknown or unregistered source.
            newWidgetCreated((Widget) newFragment);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find an appropriate fragment for widget id " + widgetId);
            }
        }

        return newFragment;
    }
    
    /**
     * Provides the fragment unique identifier. This identifier does not depend on the fragment
     * istances used (in case of recreation of the activity) but only on the widget id. Each widget id
     * is mapped into a unique identifier for the corresponding fragment (so that it solves the problem
     * if subclasses of a widget can replace the concrete widget).
     */
    @Override
    public String getFragmentUniqueId(int widgetId) {
        String uid = null;
        if (MainScreenController.ALL_SOURCES_SUMMARY_ID == widgetId) {
            uid = AllSourcesSummaryFragment.class.getCanonicalName();
        } else {
            SourcePlugin sourcePlugin = sourcePluginManager.getSource(widgetId);
            if (sourcePlugin != null && sourcePlugin.getSourceDetailedWidgetClass() != null) {
                uid = sourcePlugin.getSourceDetailedWidgetClass().getCanonicalName();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find a fragment id from widget id " + widgetId);
                }
            }
        }
        return uid;
    }

    /**
     * Provides the fragment unique identifier, derived from the fragment class name.
     */
    @Override
    public String getFragmentUniqueId(Fragment fragment) {
        return fragment!=null ? fragment.getClass().getCanonicalName() : null;
    }
    
    public NotificationBarController getNotificationBarController() {
        if (notificationBarController == null) {
            // Built lazily and cleared in onDestroy, so a later call builds a new one.
            notificationBarController = NotificationBarControllerFactory.getNotificationBarController(this);
        }
        return notificationBarController;
    }

    @Override
    protected Widget showWidgetPlatform(int widgetId) {
        Fragment currentFragment = (Fragment) currentTab;
        FragmentActivity container = (FragmentActivity) mainScreen;
        // Replaces the current fragment with the one for widgetId and registers the result as a
        // new widget.
        Widget newWidget = (Widget) FragmentHelper.switchFragment(this, container, currentFragment, widgetId, false);

        newWidgetCreated(newWidget);

        return newWidget;
    }

    public void showLabelsFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).showLabelsFragment();
        }
    }

    /**
     * Opens the root folder of the current source tab: its devices, or the folders of the only one.
     */
    public void showFolders() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView) currentTab).getController().filterFromRootFolder();
        }
    }

    public void removeLabelsFragment() {
        if (currentTab instanceof AndroidFullSourceView) {
            ((AndroidFullSourceView)currentTab).removeLabelsFragment();
        }
    }

    @Override
    protected void closeTab(Widget tab) {
        // Only fragment tabs are removed from the activity; other widgets are left alone.
        if (tab instanceof Fragment) {
            FragmentActivity container = (FragmentActivity) mainScreen;
            FragmentHelper.removeFragment(container, (Fragment) tab);
        }
    }
    
    @Override
    public void showDetailedSourceScreen(int sourceId, boolean silent) {
        super.showDetailedSourceScreen(sourceId, silent);
        // A silent switch does not notify the main screen.
        if (!silent) {
            AndroidMainScreen mainscreen = (AndroidMainScreen) mainScreen;
            mainscreen.notifyWidgetDisplayed(sourceId);
        }
    }
    
    @Override
    public void releaseWifi() {
        AppInitializer.i(context).releaseWiFiLock();
    }
    
    @Override
    public void updateActionBar() {
        if (currentTab instanceof FullSourceView) {
            SourcePlugin sourcePlugin = ((FullSourceView) currentTab).getSourcePlugin();
            updateActionBar(sourcePlugin);
        } else if (currentTab instanceof PimView) {
            updateActionBar(((PimView) currentTab).getSourcePlugin());
        } else {
            updateActionBar(null);
        }
    }
    
    public void showSpecificSettingLayout(int layoutId) {
        Bundle extras = new Bundle();
        extras.putInt("layout", layoutId);
        ((AndroidDisplayManager) displayManager).showScreen(Controller.SETTINGS_SCREEN_ID, extras);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationBarController = null;
    }

    /**
     * Force enabling of media sources.
     * Every registered media source that is disabled gets enabled and its
     * configuration saved.
     * @param controller
     */
    public void forceMediaSourcesEnabled(Controller controller) {
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getRegisteredSources();
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            SourcePluginConfig config = source.getConfig();
            // Only disabled media sources are touched, and each one is saved on its own as soon as
            // it changes.
            if (source.isMedia() && !config.getEnabled()) {
                config.setEnabled(true);
                config.save();
            }
        }
    }
}
