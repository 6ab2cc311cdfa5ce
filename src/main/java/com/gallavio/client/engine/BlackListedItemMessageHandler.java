/*
 * Listens on the bus for BlackListedItemMessage and, when the message's sync source equals this
 * plugin's sync source, posts a permanent error notification that names the blacklisted item.
 * Other message types, and messages for other sources, are ignored.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

public class BlackListedItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = BlackListedItemMessageHandler.class.getSimpleName();
    
    private SourcePlugin mSourcePlugin;
    private Localization mLocalization;

    public BlackListedItemMessageHandler(SourcePlugin sourcePlugin, Controller controller) {
        mSourcePlugin = sourcePlugin;
        mLocalization = controller.getLocalization();
    }

    public void receiveMessage(BusMessage message) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        if(message instanceof BlackListedItemMessage) {
            BlackListedItemMessage blackListedItemMessage = (BlackListedItemMessage) message;
            if(isMessageForThisSource(blackListedItemMessage)) {
                sendNotificationMessage(blackListedItemMessage.getItem());
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    private void sendNotificationMessage(Tuple item) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendNotificationMessage");
        }
        // itemName is null when the tuple's name field is undefined.
        String itemName = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        String shortMsg = mLocalization.getLanguage("upload_item_blacklisted_short");
        // The long text is localized as for a count of one, then ${NAME} is replaced with the item
        // name.
        String longMsg = StringUtil.replaceAll(mLocalization.getLanguageWithNumber("upload_item_blacklisted_long", mSourcePlugin.getTag(), 1),"${NAME}", itemName);
        Notification not = new Notification(Notification.SEVERITY_ERROR, mLocalization.getLanguage("notification_action_network"), shortMsg, longMsg, Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(not));
    }
    
    private boolean isMessageForThisSource(BlackListedItemMessage blackListedItemMessage) {
        // Both sync sources must be non-null; if either is missing, the message is treated as
        // belonging elsewhere and dropped.
        if(mSourcePlugin.getSyncSource() != null && blackListedItemMessage.getSyncSource() != null) {
            return mSourcePlugin.getSyncSource().equals(blackListedItemMessage.getSyncSource());
        }
        return false;
    }
}
