/*
 * Listens on the bus for InfectedItemMessage and turns each one into a permanent warning
 * notification sent back through the bus. It also maps the message's sync source to a registered
 * source plugin, so the detailed text can be looked up by that plugin's tag. Localization and the
 * source plugin manager are captured from the controller once, when the handler is built.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Enumeration;

public class InfectedItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = InfectedItemMessageHandler.class.getSimpleName();

    private Localization localization;
    private SourcePluginManager sourcePluginManager;

    public InfectedItemMessageHandler(Controller controller) {
        this.localization = controller.getLocalization();
        this.sourcePluginManager = controller.getSourcePluginManager();
    }

    @Override
    public void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }

        // Messages of any other type are only logged.
        if (message instanceof InfectedItemMessage) {
            InfectedItemMessage infectedItemMessage = (InfectedItemMessage)message;
            String itemName = infectedItemMessage.getItemName();
            SyncSource syncSource = infectedItemMessage.getSyncSource();
            sendNotificationMessage(itemName, syncSource);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    private void sendNotificationMessage(String itemName, SyncSource syncSource) {

        // send notification message to display error message to the user
        int severity = Notification.SEVERITY_WARNING;
        String shortMessage = localization.getLanguage("infected_item_notification_message");
        String action = localization.getLanguage("notification_action_infected_item");
        // Resolved before the text is chosen because the source-specific message needs the
        // plugin's tag.
        SourcePlugin sourcePlugin = findSourcePluginFromSyncSource(syncSource);
        String detailedMessage;
        // All three conditions must hold for the detailed text; an unknown source, a null name or
        // an empty name each fall back to the generic message.
        if ((sourcePlugin != null) && (itemName != null) && (!itemName.isEmpty())) {
            // The text is looked up by the plugin's tag, then each ${ITEM_NAME} placeholder in it
            // is replaced with the item name.
            detailedMessage = localization.getLanguageWithSource("infected_item_notification_detailed_message", sourcePlugin.getTag());
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ITEM_NAME}", itemName);
        } else {
            detailedMessage = localization.getLanguage("infected_item_notification_generic_message");
        }

        Notification notification = new Notification(
                severity,
                action,
                shortMessage,
                detailedMessage,
                Notification.PersistencyType.PERMANENT.getValue());

        NotificationMessage notificationMessage = new NotificationMessage(notification);

        BusService.sendMessage(notificationMessage);
    }

    /**
     * Scans the registered plugins in enumeration order and returns the first whose sync source is
     * the very same object as the given one, comparing references with == rather than equals. Null
     * entries are skipped, and a null source or no match returns null.
     */
    private SourcePlugin findSourcePluginFromSyncSource(SyncSource syncSource) {
        if (syncSource != null) {
            Enumeration<SourcePlugin> sourcePlugins = sourcePluginManager.getRegisteredSources();
            while (sourcePlugins.hasMoreElements()) {
                SourcePlugin plugin  = sourcePlugins.nextElement();
                if (plugin != null && plugin.getSyncSource() == syncSource) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
