package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.ServiceAlbumsTable;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.bus.BusService;

import java.util.Enumeration;

/**
 * This is the main controller of the application. It is the central point from
 * which the screens or other controllers are started, moving around the
 * various screens. It can be also used to share information between the
 * various screens.<br>
 * The Controller is created just one time, on startup during the initialization
 * of the platform specific application class.<br>
 * The entry point and the termination point of the application are defined in
 * the various platforms in the platform specific classes. They use this class
 * to actually move around the side of the application.
 *
 */
public abstract class Controller extends BasicController {

    private static final String TAG_LOG = Controller.class.getSimpleName();

    /**
     * ****** BEGIN SCREEN IDS ********
     */
    public static final int UNDEFINED_SCREEN_ID = -1;
    /**
     * Screen ids are plain ints compared by value, so each must stay unique; 27 is not assigned
     * and UNDEFINED_SCREEN_ID is -1.
     */
    public static final int SPLASH_SCREEN_ID = 0;
    public static final int LOGIN_SCREEN_ID = 1;
    public static final int SIGNUP_SCREEN_ID = 2;
    public static final int EMAIL_REQUEST_SCREEN_ID = 3;
    public static final int HOME_SCREEN_ID = 4;
    public static final int SETTINGS_SCREEN_ID = 5;
    public static final int ABOUT_SCREEN_ID = 6;
    public static final int OPEN_ITEM_SCREEN_ID = 7;
    public static final int SEND_ITEM_SCREEN_ID = 8;
    public static final int ALL_SOURCES_RESUME_SCREEN_ID = 9;
    public static final int NOTIFICATION_SCREEN_ID = 10;
    public static final int SELECTIVE_UPLOAD_SCREEN_ID = 11;
    public static final int SERVICE_AUTHENTICATOR_SCREEN_ID = 12;
    public static final int DEV_SETTINGS_SCREEN_ID = 13;
    public static final int INTRO_SCREEN_ID = 14;
    public static final int WELCOME_SCREEN_ID = 15;
    public static final int EXIT_FROM_OLD_CLIENT_SCREEN_ID = 16;
    public static final int ACCOUNT_SETTINGS_SCREEN_ID = 17;
    public static final int CHOOSE_SUBSCRIPTION_SCREEN_ID = 18;
    public static final int SETUP_SCREEN_ID = 19;
    public static final int LABEL_PICKER_SCREEN_ID = 20;
    public static final int SAVE_TO_SCREEN_ID = 21;
    public static final int RECEIVE_SHARE_SCREEN_ID = 22;
    public static final int OAUTH2_SCREEN_ID = 23;
    public static final int TRACK_PLAYBACK_QUESTION_SCREEN_ID = 24;
    public static final int TERMS_OF_SERVICE_SCREEN_ID = 25;
    public static final int DEBUG_TOOL_ID = 26;
    public static final int WEB_VIEW_SCREEN_ID = 28;
    /**
     * ****** END SCREEN IDS ********
     */

    /**
     * The minimum interval that must elapse between two client full
     * notifications display. This is needed to prevent multiple client full
     * notifications to be displayed in a short time range.
     */
    public static final long MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS = 2000;

    /**
     * A reference to the Configuration object to be used through the
     * application.
     */
    protected final Configuration configuration;

    /**
     * A reference to the Customization object to be used throughout the
     * application.
     */
    protected final Customization customization;

    /**
     * A reference to the Localization object to be used throughout the
     * application.
     */
    protected final Localization localization;

    /**
     * A reference to the Source Plugin Manager object to be used throughout the
     * application.
     */
    protected final SourcePluginManager sourcePluginManager;

    /**
     * Task executor used to execute network tasks
     */
    protected final TaskExecutor networkTaskExecutor;

    /**
     * A reference to the DisplayManager object to be used throughout the
     * application.
     */
    protected final DisplayManager displayManager;

    /**
     * Reference to the DialogController to be used to display dialogs
     */
    protected final DialogController dialogController;

    /**
     * Reference to the controller to be used to handle bandwidth saver
     * preferences.
     */
    protected final BandwidthSaverController bandwidthSaverController;

    /**
     * The refresh trigger used to trigger the refresh
     */
    protected RefreshTrigger refreshTrigger;

    /**
     * The object that manages the logout operations
     */
    protected LogoutHandler logoutHandler;

    /**
     * The AppFlowNavigator used to navigate the various screens or flows.
     */
    protected AppFlowNavigator appFlowNavigator;

    /**
     * The cache of the external services
     */
    protected ExternalServiceCache externalServicesCache;

    /**
     * A table of the service albums
     */
    protected ServiceAlbumsTable serviceAlbumsTable;

    /**
     * The send item screen controller
     */
    protected SendItemScreenController sendItemScreenController;
    protected ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;
    protected MainScreenController mainScreenController;

    protected MediaUtils mediaUtils;

    protected Labels labels;

    /**
     * Abstract method called to create a new RefreshTrigger the first time it
     * is asked.
     *
     * @return
     */
    protected abstract RefreshTrigger createRefreshTrigger();

    protected abstract MediaUtils createMediaUtils();

    /**
     * Constructor of the controller
     */
    public Controller(Configuration configuration,
            Customization customization,
            Localization localization,
            SourcePluginManager pluginManager,
            DisplayManager displayManager,
            TaskExecutor networkTaskExecutor) {
        this.configuration = configuration;
        this.customization = customization;
        this.localization = localization;
        this.sourcePluginManager = pluginManager;
        this.networkTaskExecutor = networkTaskExecutor;
        this.displayManager = displayManager;

        // The dialog and notification controllers receive this instance while the constructor is
        // still running. They should not call overridable methods on it until construction has
        // finished.
        this.dialogController = new DialogController(displayManager, this);
        // notificationController is not declared in this class, so it is assigned to the field
        // inherited from BasicController.
        this.notificationController = new NotificationController(displayManager, this);

        // This must come after dialogController is assigned, because dialogController is passed in
        // here.
        this.bandwidthSaverController = new BandwidthSaverController(configuration, customization, dialogController, localization);
    }

    /**
     * This is created lazily on the first call with no synchronization, so concurrent first calls
     * may each invoke createMediaUtils.
     */
    public MediaUtils getMediaUtils() {
        if (mediaUtils == null) {
            mediaUtils = createMediaUtils();
        }
        return mediaUtils;
    }

    /**
     * This is created lazily in the same way. A value passed to setRefreshTrigger replaces the
     * lazily created one, and passing null makes the next get create a new one.
     */
    public RefreshTrigger getRefreshTrigger() {
        if (refreshTrigger == null) {
            refreshTrigger = createRefreshTrigger();
        }
        return refreshTrigger;
    }

    public void setRefreshTrigger(RefreshTrigger refreshTrigger) {
        this.refreshTrigger = refreshTrigger;
    }

    public void setLogoutHandler(LogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    /**
     * These may return null until the matching setter has been called. Nothing here creates them.
     */
    public LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    public void setAppFlowNavigator(AppFlowNavigator appFlowNavigator) {
        this.appFlowNavigator = appFlowNavigator;
    }

    public AppFlowNavigator getAppFlowNavigator() {
        return appFlowNavigator;
    }

    /**
     * Returns a reference to the dialog controller
     *
     * @return
     */
    public DialogController getDialogController() {
        return dialogController;
    }

    /**
     * Returns a reference to the Display Manager
     *
     * @return
     */
    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * Returns the network task executor
     *
     * @return
     */
    public TaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    /**
     * Set the external service cache
     *
     * @param externalServicesCache
     */
    public void setExternalServiceCache(ExternalServiceCache externalServicesCache) {
        this.externalServicesCache = externalServicesCache;
    }

    /**
     * Returns the external service cache
     *
     * @return
     */
    public ExternalServiceCache getExternalServiceCache() {
        return externalServicesCache;
    }

    /**
     * Set the service albums table
     *
     * @param serviceAlbumsTable
     */
    public void setServiceAlbumsTable(ServiceAlbumsTable serviceAlbumsTable) {
        this.serviceAlbumsTable = serviceAlbumsTable;
    }

    /**
     * Returns the service albums table
     *
     * @return
     */
    public ServiceAlbumsTable getServiceAlbumsTable() {
        return serviceAlbumsTable;
    }

    public void setSendItemScreenController(SendItemScreenController controller) {
        this.sendItemScreenController = controller;
    }

    public SendItemScreenController getSendItemScreenController() {
        return sendItemScreenController;
    }

    public void setServiceAuthenticatorScreenController(ServiceAuthenticatorScreenController controller) {
        this.serviceAuthenticatorScreenController = controller;
    }

    public ServiceAuthenticatorScreenController getServiceAuthenticatorScreenController() {
        return serviceAuthenticatorScreenController;
    }

    public void setMainScreenController(MainScreenController controller) {
        this.mainScreenController = controller;
    }

    public MainScreenController getMainScreenController() {
        return mainScreenController;
    }

    /**
     * Returns a reference to the bandwidth saver controller
     *
     * @return
     */
    public BandwidthSaverController getBandwidthSaverController() {
        return bandwidthSaverController;
    }

    /**
     * Allows the application to show the updates dialog, when the app is
     * started
     */
    public void promptUpdate() {
        // no-operation by default
    }

    /**
     * Returns true if the source is marked as visible. This depends on the
     * customization, on whether the source is working and whether the source is
     * active.
     *
     * @return true if the source is enabled and should be presented to the user
     * as a normal source with its own screen
     */
    public boolean isVisible(SourcePlugin sourcePlugin) {
        boolean visible = false;
        // A null plugin is never visible, whatever the customization says.
        if (sourcePlugin != null) {
            // Both conditions are required: the source must be working and its configuration must
            // be active. getConfig must not return null for a non-null plugin.
            visible = sourcePlugin.isWorking() && sourcePlugin.getConfig().getActive();
            // The source will be visible if active and working or if
            // non working sources are to be shown
            visible = visible || customization.showNonWorkingSources();
        }
        return visible;
    }

    /**
     * Returns the number of sources to be presented to the user, according to
     * their status and the customizations.
     *
     * @return the number of valid registered sources that should be displayed
     * in the home screen
     */
    public int computeNumberOfVisibleSources() {
        // This counts registered sources that pass isVisible. The result is 0 when none are
        // registered.
        SourcePlugin sourcePlugin;
        Enumeration<SourcePlugin> e = sourcePluginManager.getRegisteredSources();
        int count = 0;
        while (e.hasMoreElements()) {
            sourcePlugin = e.nextElement();
            if (isVisible(sourcePlugin)) {
                count++;
            }
        }
        return count;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Localization getLocalization() {
        return localization;
    }

    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    /**
     * The decision depends only on the pending credentials check flag in the configuration.
     */
    public boolean shallLoginScreenBeRun() {
        // The login screen is presented if a credentials check is pending
        return configuration.getCredentialsCheckPending();
    }

    public void notifyClientFull() {
        long now = System.currentTimeMillis();
        // Throttle: a call within 2000 ms of the last shown notification is only logged. For
        // example, a call at 10000 followed by one at 11500 drops the second, while a call at
        // 12000 is shown because the check uses strict less-than.
        if (now - timeOfLastClientFullNotification < MIN_TIME_BETWEEN_CLIENT_FULL_NOTIFICATIONS) {
            Log.debug(TAG_LOG, "Skipping repeated client full notification");
        } else {
            // The timestamp is updated only when a notification is actually sent, so repeated
            // skipped calls do not extend the quiet window.
            timeOfLastClientFullNotification = now;
            String notificationMessage = localization.getLanguage("refresh_notification_client_full");
            String dialogMessage = localization.getLanguage("message_storage_limit");
            final String action = localization.getLanguage("notification_action_refresh");
            // The notification is created as TEMPORARY and is delivered through the bus rather
            // than shown directly, so whichever bus listeners are registered decide how it is
            // displayed.
            final Notification notification = new Notification(Notification.SEVERITY_WARNING,
                    action, notificationMessage, dialogMessage,
                    Notification.PersistencyType.TEMPORARY.getValue());
            final NotificationMessage message = new NotificationMessage(notification);
            BusService.sendMessage(message);
        }
    }

    // initialization on first request
    public Labels getLabels() {
        // Lazy creation on first access lets subclasses supply their own Labels through
        // createLabels. Two threads calling at the same time may each create an instance.
        if (labels == null) {
            this.labels = createLabels();
        }
        return this.labels;
    }

    // can be overriden by all inherited versions that have their own label handing
    protected Labels createLabels() {
        return new Labels();
    }
    /**
     * Static, so the client full throttle is shared by every Controller instance in the process.
     * Starting at 0 means the first notification is always shown.
     */
    private static long timeOfLastClientFullNotification = 0L;
}
