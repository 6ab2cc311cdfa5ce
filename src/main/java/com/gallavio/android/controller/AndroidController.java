package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.MediaUtils;

/**
 * Android controller that supplies the platform MediaUtils and RefreshTrigger to the shared
 * Controller.
 */
public class AndroidController extends Controller {
    
    /**
     * Constructor for the controller.<b> 
     * 
     * @param configuration the initialized configuration
     * @param customization the initialized application customization
     * @param localization the initialized localization
     * @param sourcePluginManager the initialized collection of source plugins
     * @param displayManager the initialized display manager
     * @param networkTaskExecutor the initialized task executor
     * @param appContext the context of the application.
     */
    public AndroidController(Configuration configuration, Customization customization, Localization localization,
            SourcePluginManager sourcePluginManager, DisplayManager displayManager,
            TaskExecutor networkTaskExecutor, Context appContext) {
        
        super(configuration, customization, localization, sourcePluginManager, displayManager, networkTaskExecutor);
    }

    public AndroidDisplayManager getAndroidDisplayManager() {
        // The cast fails unless the display manager given to the constructor is an
        // AndroidDisplayManager.
        return (AndroidDisplayManager)getDisplayManager();
    }


    @Override
    protected MediaUtils createMediaUtils() {
        return PlatformFactory.createMediaUtils();
    }


    @Override
    protected RefreshTrigger createRefreshTrigger() {
        return new RefreshTrigger(this);
    }
}
