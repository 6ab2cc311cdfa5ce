package com.gallavio.android;

import android.content.Context;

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

    private static AppInitializer instance;

    private Context appContext;

    private AndroidCustomization customization;
    private AndroidConfiguration configuration;
    private Localization localization;
    private AndroidDisplayManager displayManager;

    private AppInitializer(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns the single instance, initializing the application on the first call.
     */
    public static synchronized AppInitializer i(Context context) {
        if (instance == null) {
            instance = new AppInitializer(context);
            instance.init();
        }
        return instance;
    }

    private void init() {
        Log.initLog(new AndroidLogAppender("GallavioSync"), Log.INFO);
        // Customization, configuration and localization; the database is named by the customization
        customization = new ExtendedAndroidCustomization();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(appContext,
                customization.getGallavioSQLiteDbName());
        configuration = new AndroidConfiguration(appContext, customization);
        configuration.load();
        // The SAPI calls and the downloads take the user agent, device id and SSL settings from it
        SapiStore.getInstance().setHttpConnectionFactory(new ConfigurationBasedHttpConnectionFactory(configuration));
        localization = new AndroidLocalization(appContext);
        // The display manager, handed to the controller
        displayManager = new AndroidDisplayManager(appContext);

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
}
