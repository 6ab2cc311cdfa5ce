/*
 * Keeps the notification list screen in step with the shared NotificationStorage. The constructor
 * subscribes an observer whose change callback reloads the list. Each reload pushes every stored
 * notification to the screen and shows the clear-history option only when the list is non-empty.
 * initScreen and clearAll clear the pending-error flag and save the configuration, and clearAll
 * also resets the storage. screenDestroyed drops the screen reference and unsubscribes, after
 * which reloads do nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.NotificationScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class NotificationScreenController {
    
    private static final String TAG_LOG = NotificationScreenController.class.getSimpleName();
    
    // UI & Controller
    protected NotificationScreen screen;
    protected Controller controller;
    protected Localization localization;
    protected DisplayManager displayManager;
    
    // Model
    protected NotificationStorage storage;
    
    // Observer
    protected NotificationObserver notificationObserver;
    
    public NotificationScreenController(NotificationScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        storage = NotificationStorage.getInstance();
        notificationObserver = new NotificationObserver();
        // The observer stays registered for as long as the screen lives, until screenDestroyed
        // removes it.
        storage.registerObserver(notificationObserver);
    }
    
    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }
        // Reset the pending errors flag
        controller.getConfiguration().setPendingErrorNotifications(false);
        controller.getConfiguration().save();
        
        reloadNotifications();
    }
    
    public void screenDestroyed() {
        // Once this is null, reloadNotifications skips all screen updates, even if a late storage
        // change arrives.
        screen = null;
        storage.removeObserver(notificationObserver);
    }
    
    public void clearAll() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Clear all notifications");
        }
        // Reset the pending errors flag
        controller.getConfiguration().setPendingErrorNotifications(false);
        controller.getConfiguration().save();
        // Refresh the options menu
        screen.invalidateOptionsMenu();
        
        storage.reset();
    }
    
    protected void reloadNotifications() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Loading notifications");
        }
        
        if (screen != null) {
            Vector notifications = storage.getAllNotifications(true);
            screen.setNotifications(notifications);
            
            // Clear history is offered only when at least one notification exists: an empty vector
            // hides it, and one or more entries show it.
            boolean enabled = false;
            if (notifications.size() > 0) {
                enabled = true;
            }
            screen.setClearHistoryVisibility(enabled);
        }
    }
    
    public void notificationPressed(Notification notification) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notificationPressed");
        }
        
        String message = notification.getDetailedMessage();
        // A dialog opens only for a non-null, non-empty detailed message; pressing any other
        // notification does nothing.
        if (StringUtil.isNotNullNorEmpty(message)) {
            String okLabel = localization.getLanguage("dialog_ok");
            displayManager.showOkDialog(screen, message, okLabel, null, true);
        }
    }
    
    /**
     * As an inner class, its callback can reach the outer controller's reloadNotifications and
     * current screen.
     */
    private class NotificationObserver implements NotificationStorage.NotificationStorageObserver {
        
        /**
         * This field shadows the outer tag, so trace lines name the observer rather than the
         * controller.
         */
        private final String TAG_LOG = NotificationObserver.class.getSimpleName();
        
        @Override
        public void notifyChange() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "notifyChange");
            }
            
            reloadNotifications();
        }
    }
    
}
