package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The controller of the widget showing the bars of all the sources
 */
public class AllSourcesSummaryController implements WidgetController {

    private static final String TAG_LOG = AllSourcesSummaryController.class.getSimpleName();

    /**
     * Identifiers of balloons shown on the Main screen(managed by AllSourcesSummaryController) 
     */
    public static final int FIRST_USAGE_BALLOON_ID = 0;
    
    /**
     * SourceBarView controlles list
     */
    protected final Vector<SourceBarViewController> sourceController = new Vector<SourceBarViewController>();
    
    /**
     * The view for each source bar
     */
    protected final Hashtable viewsMap = new Hashtable();

    /**
     * The currently selected index
     */
    protected int selectedIndex = -1;
    
    /**
     * The controller
     */
    protected Controller controller;
    
    /**
     * Reference to the configuration object. It is a shortcut for
     * controller.getConfiguration()
     */
    protected final Configuration configuration;

    /**
     * The customization object
     */
    protected final Customization customization;

    /**
     * The source plugin manager
     */
    protected final SourcePluginManager sourcePluginManager;

    protected AllSourcesSummaryWidget allSourcesSummaryWidget;

    /**
     * Source loader thread
     */
    private SourcesListLoaderThread loader;

    

    
    /**
     * Constructor
     * 
     * @param controller the controller
     * @param allSourcesResumeWidget the widget for the source bars 
     */
    public AllSourcesSummaryController(Controller controller, AllSourcesSummaryWidget allSourcesResumeWidget) {
        this.controller = controller;
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.allSourcesSummaryWidget = allSourcesResumeWidget;
    }

    /**
     * Ask the UI to be updated
     */
    public void refreshUI() {
        // Nothing is loaded until a widget is attached.
        if (allSourcesSummaryWidget != null) {
            if (loader != null) {
                // Cancelling stops the previous loader before it adds more bars; bars it already
                // added are discarded by the reset below and by the new loader clearing the lists.
                loader.cancel();
            }

            // Reset the list first!
            allSourcesSummaryWidget.resetList();

            // Loading happens off the calling thread, so bars appear gradually.
            loader = new SourcesListLoaderThread();
            loader.start();
        }
    }
    
    /**
     * Close Main Screen balloon if visible and recall the refresh on UI
     */
    public void refreshBalloon() {
        // The UI is refreshed only when a balloon was visible, so the balloon logic can run again.
        if (controller.getMainScreenController().getMainScreen().isBalloonHelpVisible()) {
            controller.getMainScreenController().getMainScreen().hideBalloonHelp();
            refreshUI();
        }
    }


    private String getFirstSyncBalloonMsg(SourcePlugin sourceplugin, boolean remote) {

        String bubbleMsg = null;
        Localization localization = controller.getLocalization();
        if (remote) {
            // Balloon for remotely added media items
            bubbleMsg = localization.getLanguageWithSource("balloon_media_introduction_remote_items",
                    sourceplugin.getTag());
        } else {
            // Balloon for local media items
            bubbleMsg = localization.getLanguageWithSource("balloon_media_introduction_local_items",
                    sourceplugin.getTag());
        }
        return bubbleMsg;
    }

    

    public void gotoMenuSelected() {
    
        // -1 means no bar selected; the selected index must refer to a
        // SourceThumbnailsViewController or the cast in getSourcePlugin fails.
        if (selectedIndex != -1) {
            SourcePlugin source = getSourcePlugin(selectedIndex);
            ExternalAppManager manager = source.getAppManager();
            if (manager != null) {
                try {
                    manager.launch(source, null);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot launch external app manager, because: " + e);
                }
            } else {
                Log.error(TAG_LOG, "No external manager associated to source: " + source.getLabel());
            }
        }
    }

    // --------------------------------------------- WidgetController implementation

    public void onDestroy() {
        if (loader != null) {
            // Cancelled before the clear: cancel() waits for a bar the loader is adding, and no
            // bar is added once it returns.
            loader.cancel();
        }
        // Forward to the SourceBarViewController linked to the maiSourceBarView
        synchronized (sourceController) {
            // The lock keeps the loader thread from adding controllers while they are destroyed
            // and cleared.
            for (int i = 0; i < sourceController.size(); i++) {
                SourceBarViewController sController = sourceController.elementAt(i);
                sController.onDestroy();
            }
            sourceController.removeAllElements();
            viewsMap.clear();
        }
    }

    public void onPause() {
        // Forward to the SourceBarViewController linked to the maiSourceBarView
        synchronized (sourceController) {
            for (int i = 0; i < sourceController.size(); i++) {
                SourceBarViewController sController = sourceController.elementAt(i);

                sController.onPause();
            }
        }
    }

    public void onResume(Widget widget) {
        // Forward to the SourceBarViewController linked to the maiSourceBarView
        allSourcesSummaryWidget = (AllSourcesSummaryWidget) widget; 
        synchronized (sourceController) {
            for (int i = 0; i < sourceController.size(); i++) {
                SourceBarViewController sController = sourceController.elementAt(i);
                Widget w = (Widget) viewsMap.get(sController);
                sController.onResume(w);
            }
        }
    }

    private SourcePlugin getSourcePlugin(int index) {
        // The controller at the given index is expected to be a SourceThumbnailsViewController
        SourceThumbnailsViewController sc = (SourceThumbnailsViewController) sourceController.elementAt(index);
        SourcePlugin source = sc.getSourcePlugin();
        return source;
    }

    /**
     * The thread that load the list of sources asynchronously
     */
    private class SourcesListLoaderThread extends Thread {

        private boolean cancelled;

        private final Object cancelLock = new Object();

        public void run() {

            Widget sourceBarWithHelp = null;
            String bubbleMsg = null;
            boolean firstBalloonDisplayed = false;

            try {
                // If the balloon status cannot be read it is treated as not yet displayed.
                firstBalloonDisplayed = controller.getMainScreenController().getBallonStatus()
                        .getDisplayed(FIRST_USAGE_BALLOON_ID);
            } catch (Exception e) {
            }

            // Clears entries left by any earlier loader before building the list again.
            synchronized (sourceController) {
                sourceController.removeAllElements();
                viewsMap.clear();
            }

            int[] order = customization.getSourcesOrder();
            for (int i = 0; i < order.length; i++) {

                // Check the 'cancelled' flag and add the source bar while holding the lock
                synchronized (cancelLock) {
                    // Checking and adding under cancelLock means cancel() waits for the bar in
                    // progress, and no bar is added once cancel() returns.
                    if (isCancelled()) {
                        return;
                    }

                    SourcePlugin source = sourcePluginManager.getSource(order[i]);
                    if (controller.isVisible(source)) {
                        if (source.hasSourceBarView()) {
                            SourceBarView sourceView = source.createSourceBarView(allSourcesSummaryWidget);
                            SourceBarViewController sController = source.createSourceBarViewController(customization,
                                    controller);
                            sController.setSourceBarView(sourceView);
                            // The controller is resumed before its view is added to the widget.
                            sController.onResume(sourceView);
                            allSourcesSummaryWidget.addSourceBarView(sourceView);

                            synchronized (sourceController) {
                                sourceController.addElement(sController);
                                viewsMap.put(sController, sourceView);
                                
                                // The help balloon is attached to the first media source bar
                                if (!firstBalloonDisplayed && source.isMedia() && sourceBarWithHelp == null) {
                                    // If not a new account created show balloon for receiving remote items from
                                    // server(media sync)
                                    if (!configuration.getNewAccountCreated()) {
                                        bubbleMsg = getFirstSyncBalloonMsg(source, true);
                                    } else {
                                        bubbleMsg = getFirstSyncBalloonMsg(source, false);
                                    }

                                    if (bubbleMsg != null) {
                                        sourceBarWithHelp = sourceView;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The manual upload balloon takes priority over the per-source help balloon, and at
            // most one balloon is shown with the shared FIRST_USAGE_BALLOON_ID.
            if (!firstBalloonDisplayed
                    && configuration.getBandwidthSaverStatus() == 2
                    && controller.getCustomization().isPIMOnlyAvailable()) {

                controller.getMainScreenController().showManualUploadBalloon(FIRST_USAGE_BALLOON_ID);
            } else if (sourceBarWithHelp != null) {
                controller.getMainScreenController().showBalloonHelp(sourceBarWithHelp, bubbleMsg,
                        FIRST_USAGE_BALLOON_ID);
            }
            
        }

        public void cancel() {
            synchronized (cancelLock) {
                cancelled = true;
            }
        }

        public boolean isCancelled() {
            synchronized (cancelLock) {
                return cancelled;
            }
        }
    }
}
