/*
 * Builds the application's shared objects once per process and hands them out through a single
 * synchronized instance. The first call to i runs init, which sets up logging, the platform
 * environment, the configuration and the localization, registers the four media sources, builds
 * the controller with everything it needs, and only then initializes the sources with that
 * controller. The getters return fields that init has already filled, so they can be used on any
 * instance that i returns. The Wi-Fi lock is a separate piece of shared state, created the first
 * time it is needed and guarded by the instance's monitor.
 */
package com.gallavio.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidSendItemScreenController;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.client.controller.LogoutHandler;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.engine.IllicitItemMessage;
import com.gallavio.client.engine.IllicitItemMessageHandler;
import com.gallavio.client.engine.InfectedItemMessage;
import com.gallavio.client.engine.InfectedItemMessageHandler;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.RefreshMessageHandler;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.notification.NotificationMessageHandler;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.ServiceAlbumsTable;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.bus.BusService;

import java.io.File;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.util.Log;

/**
 * Bootstraps the application once per process. Every activity, service and receiver calls
 * {@link #i(Context)} and reaches the shared objects through the returned instance.
 */
public class AppInitializer {

    private static final String TAG_LOG = AppInitializer.class.getSimpleName();

    /**
     * Set by the first call to i and never cleared, so every later caller gets the same objects.
     */
    private static AppInitializer instance;

    private Context appContext;

    private AndroidCustomization customization;
    private AndroidConfiguration configuration;
    private Localization localization;
    private AndroidDisplayManager displayManager;

    private AndroidController controller;
    private SourcePluginManager sourcePluginManager;
    private TaskExecutor networkTaskExecutor;
    private ExternalAccountManager externalAccountManager;
    private WifiManager.WifiLock wifiLock;

    private AppInitializer(Context context) {
        // The instance lives as long as the process, so it keeps the application context when one
        // exists. Holding an Activity here would keep that activity alive after it finishes.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns the single instance, initializing the application on the first call.
     */
    public static synchronized AppInitializer i(Context context) {
        // Because i is static synchronized, two threads calling it at once cannot both see null
        // and both run init.
        if (instance == null) {
            instance = new AppInitializer(context);
            instance.init();
        }
        return instance;
    }

    private void init() {
        // Logging is set up first, so every later step, including any failure, can log at INFO
        // level or above.
        Log.initLog(new AndroidLogAppender("GallavioSync"), Log.INFO);
        // Customization, configuration and localization; the database is named by the customization
        customization = new ExtendedAndroidCustomization();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(appContext,
                customization.getGallavioSQLiteDbName());
        configuration = new AndroidConfiguration(appContext, customization);
        // The configuration is loaded before anything reads it: the connection factory below, the
        // upgrader and the controller.
        configuration.load();
        // The SAPI calls and the downloads take the user agent, device id and SSL settings from it
        SapiStore.getInstance().setHttpConnectionFactory(new ConfigurationBasedHttpConnectionFactory(configuration));
        localization = new AndroidLocalization(appContext);
        // The display manager, handed to the controller
        displayManager = new AndroidDisplayManager(appContext);
        // The tasks that use the network (syncs, uploads, downloads) run on their own executor
        networkTaskExecutor = new TaskExecutor();
        // The media sources: pictures (16), videos (128), files (256), music (512). They are
        // initialized once the controller, which is built with their manager, exists.
        sourcePluginManager = new SourcePluginManager();
        // The four sources are added before initController, because the controller is built with a
        // manager that already lists them.
        sourcePluginManager.addSource(new PictureSourcePlugin());
        sourcePluginManager.addSource(new VideoSourcePlugin());
        sourcePluginManager.addSource(new FileSourcePlugin());
        sourcePluginManager.addSource(new MusicSourcePlugin());
        initController(sourcePluginManager, networkTaskExecutor);
        // This step must follow initController: initSources takes the controller, which is null
        // until then.
        sourcePluginManager.initSources(controller);

        // Checking the level first skips building the message when INFO is not logged.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Application initialized");
        }
    }

    public AndroidCustomization getCustomization() {
        return customization;
    }

    public AndroidConfiguration getConfiguration() {
        return configuration;
    }

    public Localization getLocalization() {
        return localization;
    }

    public AndroidDisplayManager getDisplayManager() {
        return displayManager;
    }

    /**
     * Builds the controller and what it hands out, registers the bus handlers of the refreshes,
     * uploads and notifications, and starts the sync service.
     */
    private void initController(SourcePluginManager sourcePluginManager, TaskExecutor networkTaskExecutor) {
        // The handler is installed before the later steps, so an uncaught failure in any of them
        // finds it already set.
        AppDefaultUncaughtExceptionHandler.installHandler().setConfiguration(configuration);
        // The upgrade runs before the controller is built, so the controller starts from whatever
        // the upgrader left in the configuration.
        new ChiantiUpgrader(configuration, customization).upgradeIfNeeded();

        controller = new AndroidController(configuration, customization, localization,
                sourcePluginManager, displayManager, networkTaskExecutor, appContext);
        controller.setAppFlowNavigator(new AppFlowNavigator(configuration, customization));
        controller.setLogoutHandler(new LogoutHandler(controller));
        // Service icons are cached under the app's files directory, in a folder named
        // serviceicons. They are fetched on the network executor with the refresh priority.
        controller.setExternalServiceCache(new ExternalServiceCache(controller, networkTaskExecutor,
                TasksPriorities.REFRESH_SERVICES_PRIORITY,
                new File(appContext.getFilesDir(), "serviceicons").getAbsolutePath(),
                TaskType.TYPE_REFRESH_SERVICES));
        controller.setServiceAlbumsTable(new ServiceAlbumsTable());
        controller.setSendItemScreenController(new AndroidSendItemScreenController(controller,
                networkTaskExecutor, TasksPriorities.SEND_TO_PRIORITY, TaskType.TYPE_SHARE));
        controller.setServiceAuthenticatorScreenController(new ServiceAuthenticatorScreenController(controller));
        externalAccountManager = new ExternalAccountManager();

        // These handlers are registered exactly once per process, because initController runs only
        // from the first call to i.
        BusService.registerMessageHandler(RefreshMessage.class, new RefreshMessageHandler(controller));
        BusService.registerMessageHandler(NotificationMessage.class, new NotificationMessageHandler(configuration));
        BusService.registerMessageHandler(IllicitItemMessage.class, new IllicitItemMessageHandler(controller));
        BusService.registerMessageHandler(InfectedItemMessage.class, new InfectedItemMessageHandler(controller));

        AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(appContext);
        try {
            autoSyncServiceHandler.startService();
            // A scheduled sync is programmed only when the sync mode is 0. For any other mode the
            // service is started without one.
            if (configuration.getSyncMode() == 0) {
                autoSyncServiceHandler.programScheduledSync();
            }
        } catch (RuntimeException e) {
            // A process started in background may not start services
            Log.error(TAG_LOG, "Cannot start the sync service", e);
        }
    }

    public AndroidController getController() {
        return controller;
    }

    public SourcePluginManager getSourcePluginManager() {
        return sourcePluginManager;
    }

    public TaskExecutor getNetworkTaskExecutor() {
        return networkTaskExecutor;
    }

    public ExternalAccountManager getExternalAccountManager() {
        return externalAccountManager;
    }

    /**
     * Keeps the Wi-Fi on (while a refresh runs) until releaseWiFiLock.
     */
    public synchronized void acquireWiFiLock(Context context) {
        // The lock is created lazily, on the first acquire, and then reused.
        if (wifiLock == null) {
            // The system service is taken from the application context, so no activity is held
            // through the WifiManager.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG_LOG);
            // A lock that is not reference counted needs a single release however many times it
            // was acquired. For example, three acquires followed by one releaseWiFiLock leave
            // Wi-Fi free.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public synchronized void releaseWiFiLock() {
        // This does nothing when the lock was never created or is not currently held.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
