/*
 * Keeps a source bar's sync-in-progress indicator in step with refresh events from the message
 * bus. The caller supplies the plugin, customization and global controller through init. onResume
 * then registers the shared listener and sets the indicator from the plugin monitor's running
 * state, and onPause unregisters the listener. Incoming RefreshMessages change the indicator
 * through setSyncInProgress, which forwards to the view that a subclass supplies along with the
 * thumbnail counts.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public abstract class SourceBarViewController implements WidgetController {

    private static final String TAG_LOG = SourceBarViewController.class.getSimpleName();
    
    /**
     * The same instance is registered in onResume and unregistered in onPause, so the unregister
     * call matches the handler that was added.
     */
    private final RefreshListener refreshListener = new RefreshListener();

    protected SourcePlugin sourcePlugin;
    protected Customization customization;
    protected Controller globalController;
    
    /**
     * Source bar initialization
     * @param globalController
     */
    public void init(SourcePlugin sourcePlugin, Customization customization, Controller globalController) {
        // If sourcePlugin is left null, onResume skips the initial sync state and the listener
        // ignores every message.
        this.sourcePlugin = sourcePlugin;
        this.customization = customization;
        this.globalController = globalController;
    }

    @Override
    public void onResume(Widget source) {
         BusService.registerMessageHandler(RefreshMessage.class, refreshListener);
         if (sourcePlugin != null) {
             // Messages sent while paused were not received, so the indicator is reset here from
             // the monitor, for example after a sync that started while the bar was hidden.
             setSyncInProgress(sourcePlugin.getMonitor().isRunning());
         }
    }
    
    @Override
    public void onPause() {
         BusService.unregisterMessageHandler(RefreshMessage.class, refreshListener);
    }    

    public abstract void setSourceBarView(SourceBarView view); 
    public abstract SourceBarView getSourceBarView(); 

    public abstract int getThumbnailsCount();
    public abstract int getDisplayedThumbnailsCount();
    
    public void setSyncInProgress(boolean status) {
        // The call does nothing until a subclass has set a view, and the getter is called twice,
        // so it should return the same view each time.
        if (getSourceBarView() != null) {
            getSourceBarView().setSyncInProgress(status);
        }
    }

    private class RefreshListener implements BusMessageHandler {

        /**
         * Handle the message received
         * @param msg
         */
        @Override
        public void receiveMessage(BusMessage msg) {
            // 3 is the trace log level
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "receiveMessage " + msg.toString());
            }
            
            if (sourcePlugin != null && msg instanceof RefreshMessage) {

                RefreshMessage refreshMsg = (RefreshMessage)msg;
                    // Codes SOURCE_SUCCESS and SOURCE_FAILURE both clear the indicator and code
                    // SOURCE_START sets it, but only when the message names this bar's plugin; code
                    // END clears it whatever plugin it carries. Other codes change nothing.
                    if (refreshMsg.getCode() == RefreshMessage.SOURCE_SUCCESS ||
                        refreshMsg.getCode() == RefreshMessage.SOURCE_FAILURE) {
                        // A success or failure for another plugin leaves this bar's indicator as
                        // it was.
                        if (sourcePlugin.getId() == refreshMsg.getSourcePlugin().getId()) {
                            setSyncInProgress(false);
                        }
                    } else if (refreshMsg.getCode() == RefreshMessage.SOURCE_START) {
                        if (sourcePlugin.getId() == refreshMsg.getSourcePlugin().getId()) {
                            setSyncInProgress(true);
                        }
                    } else if (refreshMsg.getCode() == RefreshMessage.END) {
                        setSyncInProgress(false);
                    }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // Answers false, so this handler does not ask the bus for a separate thread.
            return false;
        }
    }
}
