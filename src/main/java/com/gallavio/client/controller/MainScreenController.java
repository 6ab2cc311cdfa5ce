/*
 * Keeps track of the home screen's tabs for a platform subclass. The platform shows widgets
 * through showWidgetPlatform and reports each widget it builds through newWidgetCreated, while
 * this class records the current tab. It also routes back presses between a source tab and the
 * summary, and closes every tab along with the screen. A refresh with no sources given collects
 * the enabled, working and visible sources and hands them to fireSynchronization. The lifecycle
 * callbacks together with setChildShown decide whether the home screen counts as being in the
 * foreground.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.BalloonsStatus;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller of the home screen. The home screen shows one tab (a Widget) at a time: the summary
 * of all the sources (widget id ALL_SOURCES_SUMMARY_ID) or the detailed view of one source (the
 * source id). The platform creates and switches the tabs; this class keeps track of them, of the
 * balloons help and of the refreshes started from the home screen.
 */
public abstract class MainScreenController implements ScreenController {

    private static final String TAG_LOG = MainScreenController.class.getSimpleName();

    /**
     * The widget id of the summary of all the sources
     */
    public static final int ALL_SOURCES_SUMMARY_ID = -123456;

    protected final Controller controller;
    protected MainScreen mainScreen;
    protected final NetworkStatus networkStatus;
    protected final SourcePluginManager sourcePluginManager;
    protected final DisplayManager displayManager;
    protected final Localization localization;

    /**
     * The tab currently shown, null until one is shown
     */
    protected Widget currentTab;

    /**
     * Every tab the platform reported, without duplicates; closeMainScreen and onDestroy empty it.
     */
    private final Vector<Widget> tabs = new Vector<Widget>();

    /**
     * Always built with MainScreenController.class rather than the runtime subclass.
     */
    private final BalloonsStatus balloonsStatus = new BalloonsStatus(MainScreenController.class);

    /**
     * inForeground follows onResume, onPause and onDestroy. childShown is set only by
     * setChildShown and cleared only by onResume, so a screen opened on top keeps isInForeground
     * false until the home screen resumes.
     */
    private boolean inForeground = false;
    private boolean childShown = false;

    /**
     * Builds the controller of the given home screen and makes it the application's main screen
     * controller.
     */
    public MainScreenController(Controller controller, MainScreen mainScreen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.mainScreen = mainScreen;
        this.networkStatus = networkStatus;
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        // Registration happens inside this constructor, so the controller already points at this
        // instance before any subclass constructor body has run.
        controller.setMainScreenController(this);
        // Warn a user whose data is about to be deleted (shown once per session)
        new GracePeriodHandler(controller).checkStatus(mainScreen);
    }

    /**
     * Starts the synchronization of the given sources on the platform.
     *
     * @param syncType SyncTask.MANUAL, PUSH or SCHEDULED
     * @param sources the SourcePlugins to synchronize
     * @param reset true to refresh the sources from scratch
     * @param direction the direction of the refresh when reset is true
     */
    protected abstract void fireSynchronization(String syncType, Vector sources, boolean reset, int direction);

    /**
     * Shows the widget with the given id (a source id or ALL_SOURCES_SUMMARY_ID) on the platform.
     *
     * @return the widget shown
     */
    protected abstract Widget showWidgetPlatform(int widgetId);

    /**
     * Removes the given tab from the platform screen.
     */
    protected abstract void closeTab(Widget tab);

    /**
     * Releases the Wi-Fi held during a refresh.
     */
    public abstract void releaseWifi();

    /**
     * Updates the action bar for the current tab.
     */
    public abstract void updateActionBar();

    /**
     * Synchronizes the given sources, or every enabled and visible source when sources is null.
     *
     * @param syncType SyncTask.MANUAL, PUSH or SCHEDULED
     */
    public void refreshSources(String syncType, Vector<SourcePlugin> sources) {
        // A null list means every enabled and working source that the controller reports as
        // visible. An explicit list, even an empty one, is used exactly as given.
        if (sources == null) {
            sources = new Vector<SourcePlugin>();
            Enumeration<SourcePlugin> e = sourcePluginManager.getEnabledAndWorkingSources();
            while (e.hasMoreElements()) {
                SourcePlugin source = e.nextElement();
                if (controller.isVisible(source)) {
                    sources.addElement(source);
                }
            }
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refreshing " + sources.size() + " sources, sync type " + syncType);
        }
        // Nothing starts when no source qualifies. Refreshes started here are never resets, so the
        // direction is passed as -1.
        if (!sources.isEmpty()) {
            fireSynchronization(syncType, sources, false, -1);
        }
    }

    /**
     * Called when a refresh starts. Platforms add their own tasks (e.g. holding the Wi-Fi).
     */
    protected void executeRefreshStartTasks() {
        mainScreen.updateSyncInProgressIndicator();
    }

    /**
     * Called when a refresh ends.
     */
    protected void executeRefreshEndTasks() {
        mainScreen.updateSyncInProgressIndicator();
    }

    /**
     * Back from a source tab goes to the summary, back from the summary closes the screen.
     */
    public void backPressed() {
        // A null current tab (nothing shown yet, or after closeMainScreen or onDestroy) is treated
        // like the summary, so back closes the screen.
        if (currentTab != null && !(currentTab instanceof AllSourcesSummaryWidget)) {
            showDetailedSourceScreen(ALL_SOURCES_SUMMARY_ID);
        } else {
            closeMainScreen();
        }
    }

    public void showDetailedSourceScreen(int sourceId) {
        showDetailedSourceScreen(sourceId, false);
    }

    /**
     * Shows the tab of the given source (or ALL_SOURCES_SUMMARY_ID for the summary).
     *
     * @param silent true if the screen is not told about the change
     */
    public void showDetailedSourceScreen(int sourceId, boolean silent) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing widget " + sourceId);
        }
        // Balloons are anchored to a widget (see showBalloonHelp), so a visible one is hidden
        // before the tab changes.
        if (mainScreen.isBalloonHelpVisible()) {
            mainScreen.hideBalloonHelp();
        }
        Widget widget = showWidgetPlatform(sourceId);
        // If the platform returns null, the previous current tab is kept, but the action bar is
        // still updated.
        if (widget != null) {
            currentTab = widget;
        }
        updateActionBar();
    }

    /**
     * Shows the title of the given source in the action bar, or the application name if null.
     */
    public void updateActionBar(SourcePlugin sourcePlugin) {
        // With no source the title falls back to the localized application name; the sync
        // indicator is refreshed either way.
        mainScreen.setTitle(sourcePlugin != null ? sourcePlugin.getLabel() : localization.getLanguage("app_name"));
        mainScreen.updateSyncInProgressIndicator();
    }

    /**
     * Keeps track of a tab the platform created.
     */
    public void newWidgetCreated(Widget widget) {
        // Null widgets are ignored and a widget already tracked is not added again, so the
        // platform may report the same tab more than once.
        if (widget != null && !tabs.contains(widget)) {
            tabs.addElement(widget);
        }
    }

    public Vector<Widget> getTabs() {
        // Returns the live vector, not a copy, so changes made by a caller affect the tracked
        // tabs.
        return tabs;
    }

    public Widget getCurrentTab() {
        return currentTab;
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    public Controller getController() {
        return controller;
    }

    // ------------------------------------------------------------ Balloons

    public BalloonsStatus getBallonStatus() {
        return balloonsStatus;
    }

    /**
     * Shows a balloon anchored to the given widget and remembers it was shown.
     */
    public void showBalloonHelp(Widget widget, String message, int balloonId) {
        mainScreen.showBalloonHelp(widget, message);
        setBalloonDisplayed(balloonId);
    }

    /**
     * Tells the user that the uploads are manual and remembers the balloon was shown.
     */
    public void showManualUploadBalloon(int balloonId) {
        // Anchored to the current tab, which is null if no tab has been shown yet.
        showBalloonHelp(currentTab, localization.getLanguage("balloon_manual_upload"), balloonId);
    }

    /**
     * Makes the first usage balloon show again.
     */
    public void resetBallonStatus() {
        try {
            // Only the first usage balloon of AllSourcesSummaryController is reset. A failure is
            // logged and not passed on.
            balloonsStatus.resetBallonStatus(AllSourcesSummaryController.FIRST_USAGE_BALLOON_ID);
        } catch (BalloonsStatus.BalloonStatusException e) {
            Log.error(TAG_LOG, "Cannot reset the balloons status", e);
        }
    }

    private void setBalloonDisplayed(int balloonId) {
        try {
            // Failures are only logged; the caller never sees them.
            balloonsStatus.setDisplayed(balloonId, true);
        } catch (BalloonsStatus.BalloonStatusException e) {
            Log.error(TAG_LOG, "Cannot save the balloons status", e);
        }
    }

    // ------------------------------------------------------------ Screen lifecycle

    /**
     * A screen opened from the home screen is being shown on top of it.
     */
    public void setChildShown() {
        childShown = true;
    }

    /**
     * @return true if the home screen is the one the user is looking at
     */
    public boolean isInForeground() {
        // Example: after onResume then setChildShown, inForeground is true and childShown is true,
        // so this returns false until the next onResume.
        return inForeground && !childShown;
    }

    /**
     * Closes every tab and the home screen.
     */
    public void closeMainScreen() {
        // Iterates over a copy so that closeTab may change tabs without disturbing the loop;
        // afterwards the list is emptied in any case.
        for (Widget tab : new Vector<Widget>(tabs)) {
            closeTab(tab);
        }
        tabs.removeAllElements();
        currentTab = null;
        mainScreen.close();
    }

    public void onResume(Screen screen) {
        inForeground = true;
        // Coming back to the home screen means no child screen is on top any more.
        childShown = false;
    }

    public void onPause() {
        inForeground = false;
    }

    public void onDestroy() {
        inForeground = false;
        // Unlike closeMainScreen, the tabs are only forgotten here; closeTab is not called for
        // them.
        tabs.removeAllElements();
        currentTab = null;
    }
}
