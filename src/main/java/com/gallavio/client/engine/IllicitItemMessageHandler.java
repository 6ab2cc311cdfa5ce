/*
 * Listens on the bus for IllicitItemMessage and answers each one by posting a permanent warning
 * notification back onto the bus. The texts come from the Localization taken from the controller
 * at construction. When the message carries an item name, that name is substituted into the
 * detailed message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class IllicitItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = IllicitItemMessageHandler.class.getSimpleName();
    private Localization localization;

    public IllicitItemMessageHandler(Controller controller) {
        this.localization = controller.getLocalization();
    }

    
    @Override
    public void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }

        // Messages of any other type reaching this handler are logged and otherwise ignored.
        if (message instanceof IllicitItemMessage) {
            IllicitItemMessage illicitItemMessage = (IllicitItemMessage)message;
            String itemName = illicitItemMessage.getItemName();
            sendNotificationMessage(itemName);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void sendNotificationMessage(String itemName) {

        // send notification message to display error message to the user
        int severity = Notification.SEVERITY_WARNING;
        String shortMessage = localization.getLanguage("illicit_item_notification_message");
        String action = localization.getLanguage("notification_action_illicit_item");
        String detailedMessage;
        // A null or empty name falls back to the generic text, which has no placeholder to fill.
        if ((itemName != null) && (!itemName.isEmpty())) {
            detailedMessage = localization.getLanguage("illicit_item_notification_detailed_message");
            // Each ${ITEM_NAME} placeholder in the localized text is replaced with the item name.
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ITEM_NAME}", itemName);
        } else {
            detailedMessage = localization.getLanguage("illicit_item_notification_generic_message");
        }
        
        // PERMANENT persistency is used so the notification stays after it is shown. Severity is
        // the fixed value SEVERITY_WARNING.
        Notification notification = new Notification(
                severity,
                action,
                shortMessage,
                detailedMessage,
                Notification.PersistencyType.PERMANENT.getValue());
        
        NotificationMessage notificationMessage = new NotificationMessage(notification);
        
        // The notification is delivered as another bus message, so this handler displays nothing
        // itself.
        BusService.sendMessage(notificationMessage);
    }


}
