/*
 * Builds localized notifications for full server or device storage, refresh progress and
 * cancelling, roaming saver changes, finished uploads and invalid credentials, and hands them to
 * the DisplayManager. Each show method looks up its texts through Localization, fills placeholders
 * such as ${APP_NAME}, and wraps the result in NotificationData with a fixed id and priority. It
 * then routes it through showNotification, which drops it while notifications are disabled. Only
 * showNotificationChangedCredentials goes through showNotificationAllways and so ignores that
 * switch. The enabled flag is static and therefore shared by every instance. A null DisplayManager
 * turns each show and hide into a no-op.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Shows and hides the application notifications.
 */
public class NotificationController {

    // Notification ids. Must be unique
    public static final int NOTIFICATION_ID_SERVER_FULL    = 10;
    /**
     * The ids run from 10 to 16 in declaration order. hideNotification works by id, so two kinds
     * of notification sharing one id would hide each other.
     */
    public static final int NOTIFICATION_ID_CLIENT_FULL    = NOTIFICATION_ID_SERVER_FULL      + 1;
    public static final int NOTIFICATION_ID_REFRESH_IN_PROGRESS = NOTIFICATION_ID_CLIENT_FULL + 1;
    public static final int NOTIFICATION_ID_REFRESH_CANCELING   = NOTIFICATION_ID_REFRESH_IN_PROGRESS + 1;
    public static final int NOTIFICATION_ID_ROAMING_SAVER       = NOTIFICATION_ID_REFRESH_CANCELING   + 1;
    public static final int NOTIFICATION_ID_UPLOADED            = NOTIFICATION_ID_ROAMING_SAVER       + 1;
    /**
     * Both invalid-credentials methods use this id, so they build the same notification.
     */
    public static final int NOTIFICATION_ID_INVALID_CREDENTIALS = NOTIFICATION_ID_UPLOADED            + 1;

    private static final String TAG_LOG = NotificationController.class.getSimpleName();

    /**
     * Static and initially true, so disabling through one instance silences showNotification for
     * all instances.
     */
    private static boolean enabled = true;

    private DisplayManager displayManager;
    private Localization localization;

    /**
     * Only the Localization is taken from the controller. displayManager may be null, and every
     * display call checks for that.
     */
    public NotificationController(DisplayManager displayManager, Controller controller) {
        this.displayManager = displayManager;
        this.localization = controller.getLocalization();
    }

    public void showNotificationServerFull() {

        // The app name fills ${APP_NAME} in the ticker and the title. The message body is used as
        // localized, with no substitution.
        String application = localization.getLanguage("app_name");

        String tickerText = localization.getLanguage("notification_online_quota_full_server_ticker");
        tickerText = StringUtil.replaceAll(tickerText, "${APP_NAME}", application);
        String contentTitle = localization.getLanguage("notification_online_quota_full_server_title");
        contentTitle = StringUtil.replaceAll(contentTitle, "${APP_NAME}", application);
        String text = localization.getLanguage("notification_online_quota_full_server_message");

        // Add the notification resources (priority 1)
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_SERVER_FULL, 1,
                tickerText, contentTitle, text, null);
        showNotification(notificationData);
    }

    /**
     * Uses the same texts and id as showNotificationChangedCredentials, but this one respects the
     * enabled flag.
     */
    public void showNotificationInvalidCredentials() {

        String ticker = localization.getLanguage("notification_no_longer_active");
        String title = localization.getLanguage("app_name");
        String text = localization.getLanguage("notification_invalid_credentials");

        // Add the notification resources (priority 1)
        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_INVALID_CREDENTIALS, 1,
                ticker, title, text, null);
        showNotification(notificationData);
    }

    public void showNotificationChangedCredentials() {

        String ticker = localization.getLanguage("notification_no_longer_active");
        String title = localization.getLanguage("app_name");
        String text = localization.getLanguage("notification_invalid_credentials");

        // Add the notification resources (priority 1)
        NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_INVALID_CREDENTIALS, 1,
                ticker, title, text, null);
        // Uses showNotificationAllways, so this notification still appears after
        // disableNotifications has run.
        showNotificationAllways(notificationData);
    }

    public void showNotificationClientFull() {

        String application = localization.getLanguage("app_name");

        // Mirrors the server-full case, using the device storage keys and
        // NOTIFICATION_ID_CLIENT_FULL.
        String tickerText = localization.getLanguage("notification_storage_full_device_ticker");
        tickerText = StringUtil.replaceAll(tickerText, "${APP_NAME}", application);
        String contentTitle = localization.getLanguage("notification_storage_full_device_title");
        contentTitle = StringUtil.replaceAll(contentTitle, "${APP_NAME}", application);
        String text = localization.getLanguage("notification_storage_full_device_message");

        // Add the notification resources (priority 1)
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_CLIENT_FULL, 1,
                tickerText, contentTitle, text, null);
        showNotification(notificationData);
    }

    /**
     * The refresh and cancelling notifications use priority 0, while the quota, roaming and
     * credential ones use 1.
     */
    public void showNotificationRefreshInProgress() {

        String ticker = localization.getLanguage("notification_refresh_in_progress_ticker_started");
        String title = localization.getLanguage("app_name");
        String text = localization.getLanguage("notification_refresh_in_progress_message");

        // Add the notification resources (priority 0)
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_REFRESH_IN_PROGRESS, 0,
                ticker, title, text, null);
        showNotification(notificationData);
    }

    public void showNotificationRoamingSaver(int roamingSaverStatus) {

        String tickerText, contentTitle, text;
        // Only statuses 1 and 2 produce a notification. Any other value returns in the default
        // branch without showing or hiding anything.
        switch (roamingSaverStatus) {
            // green light
            case 1:
                tickerText = localization.getLanguage("notification_roaming_saver_green_light_ticker");
                contentTitle = localization.getLanguage("notification_roaming_saver_green_light_title");
                text = localization.getLanguage("notification_roaming_saver_green_light_message");
                break;

            // red light
            case 2:
                tickerText = localization.getLanguage("notification_roaming_saver_red_light_ticker");
                contentTitle = localization.getLanguage("notification_roaming_saver_red_light_title");
                text = localization.getLanguage("notification_roaming_saver_red_light_message");
                break;

            default:
                return;
        }

        String title = localization.getLanguage("app_name");
        // Here ${APP_NAME} is replaced only in the message text, and the localized title is used
        // as it stands.
        text = StringUtil.replaceAll(text, "${APP_NAME}", title);

        // Add the notification resources (priority 1)
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_ROAMING_SAVER, 1,
            tickerText, contentTitle, text, null)
            .setPersistent(false);

        showNotification(notificationData);
    }

    public void showNotificationCancelingRefresh() {

        // The same localized string serves as both the ticker and the message.
        String tickerText = localization.getLanguage("notification_refresh_cancelling");
        String contentTitle = localization.getLanguage("app_name");
        String text = localization.getLanguage("notification_refresh_cancelling");

        // Add the notification resources (priority 0)
        NotificationData notificationData = NotificationData.Factory.create(
            NOTIFICATION_ID_REFRESH_CANCELING, 0,
                tickerText, contentTitle, text, null);
        showNotification(notificationData);
    }

    /**
     * The map's iteration order decides which source fills ${SOMETHING} and which fills
     * ${SOMETHING_ELSE}. From a third entry on, sources are left out of the text.
     */
    public void showNotificationUploadEnded(Map<SourcePlugin, Integer> uploaded) {
        // An empty map shows nothing and also leaves any earlier upload notification in place.
        if (uploaded.isEmpty()) {
            Log.debug(TAG_LOG, "No auto-uploaded items, no notification needed");
        } else {
            // Hides other uploader notifications if they are displayed
            hideNotification(NOTIFICATION_ID_UPLOADED);
            
            // Otherwise creates a new text for the notification
            String text = "";

            // Gets the first element
            Iterator<Map.Entry<SourcePlugin, Integer>> uploadedIterator = uploaded.entrySet().iterator();
            // The map holds at least one entry here, so next() returns the first one.
            Map.Entry<SourcePlugin, Integer> element = uploadedIterator.next();

            SourcePlugin plugin = element.getKey();
            int counter = element.getValue().intValue();
            // The first source's count becomes a phrase through its tag, for example the text for
            // count 5. It is substituted after the branch below, so both message forms use it.
            String something = localization.getLanguageWithNumber("notification_uploaded", plugin.getTag(), counter);

            // With one entry, the template depends on whether the tag equals "music". A single
            // music source with 3 items fills ${SOMETHING} in the tracks template.
            if (uploaded.size() == 1) {
                // If only one type is being uploaded, a simpler message is used
                if (plugin.getTag().equals("music")) {
                    text = localization.getLanguage("notification_uploaded_something_tracks");
                } else {
                    text = localization.getLanguage("notification_uploaded_something");
                }
            } else if (uploaded.size() > 1) {
                // If there is more than one type being uploaded, the second
                // element is added to the message too.
                Map.Entry<SourcePlugin, Integer> element2 = uploadedIterator.next();
                // With two or more entries, the second entry's phrase fills ${SOMETHING_ELSE}
                // first. ${SOMETHING} is filled after the if-else in both cases.
                SourcePlugin plugin2 = element2.getKey();
                int counter2 = element2.getValue().intValue();
                String something2 = localization.getLanguageWithNumber("notification_uploaded", plugin2.getTag(), counter2);

                text = localization.getLanguage("notification_uploaded_something_and_something");
                text = StringUtil.replaceAll(text, "${SOMETHING_ELSE}", something2);
            }

            // Put the first element in the string
            text = StringUtil.replaceAll(text, "${SOMETHING}", something);

            // Add the notification resources (priority 0)
            NotificationData notificationData = NotificationData.Factory.create(
                NOTIFICATION_ID_UPLOADED, 0,
                    localization.getLanguage("notification_uploaded"),
                    localization.getLanguage("app_name"), text,
                    null).setPersistent(false);
            // This is dropped if notifications are disabled, but the hideNotification call above
            // has already run either way.
            showNotification(notificationData);
        
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Showing notification with this text: "+text);
            }
        }
    }

    /**
     * Hiding is not gated by the enabled flag; it needs only a non-null DisplayManager.
     */
    public void hideNotification(int id) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Hiding notification with id " + id);
        }
        // Check that displayManager is not null
        if(displayManager != null) {
            displayManager.hideNotification(id);
        }
    }

    public synchronized void enableNotifications() {
        Log.trace(TAG_LOG, "enableNotifications");
        // The shared flag is set first, then the DisplayManager, if any, is told to enable as
        // well.
        enabled = true;
        if(displayManager != null) {
            displayManager.enableNotifications();
        }
    }

    public synchronized void disableNotifications() {
        Log.trace(TAG_LOG, "disableNotifications");
        // After this, showNotification drops everything until enableNotifications runs.
        // showNotificationAllways and hideNotification still reach the DisplayManager.
        enabled = false;
        if(displayManager != null) {
            displayManager.disableNotifications();
        }
    }

    /**
     * Every show method except showNotificationChangedCredentials ends here.
     */
    private void showNotification(NotificationData notificationData) {
        if (enabled) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Show notification with id " + notificationData.getId());
            }
            // Check that displayManager is not null
            if(displayManager != null) {
                displayManager.showNotification(notificationData);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Don't show notification with id " + notificationData.getId());
            }
        }
    }

    /**
     * Skips the enabled check but still needs a non-null DisplayManager.
     */
    private void showNotificationAllways(NotificationData notificationData) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG,
                      "Ignoring if notifications are available and showing notification with id "
                      + notificationData.getId());
        }
        // Check that displayManager is not null
        if(displayManager != null) {
            displayManager.showNotification(notificationData);
        }
    }
}
