package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains a list of items that has been ignored during a sync.
 */
public class ItemsIgnoredNotification extends Notification {

    public static final int REASON_SIZE = 0;
    
    private Vector ignoredItems;
    
    private String longMsg;
    private String shortMsg;

    private Controller controller;
    
    /**
     * Creates a persistent notification for the items ignored during a sync.
     *
     * @param controller the controller providing localization and customization
     */
    public ItemsIgnoredNotification(Controller controller) {
        super(controller.getLocalization().getLanguage("notification_action_items_ignored"),
              Notification.SEVERITY_WARNING,
              "",
              "",
              Notification.PersistencyType.PERMANENT.getValue());
        ignoredItems = new Vector();
        this.controller = controller;
    }

    public void addItem(SourcePlugin sourcePlugin, String path, long size, int reason) {        
        ignoredItems.addElement(new IgnoredItem(sourcePlugin, path, size, reason));
    }

    public Vector getIgnoredItems() {
        return ignoredItems;
    }
    
    public String getShortMessage() {
        if (shortMsg == null) {
            computeMessages();
        }
        return shortMsg;
    }

    private void computeMessages() {
        // Count how many items have been ignored for each source
        Hashtable counters = new Hashtable();
        int size = ignoredItems.size();
        for (int i = 0; i < size; ++i) {
            IgnoredItem item = (IgnoredItem)ignoredItems.elementAt(i);
            SourcePlugin sourcePlugin = item.getSourcePlugin();
            
            Integer count = (Integer)counters.get(sourcePlugin);
            if (count == null) {
                counters.put(sourcePlugin, new Integer(1));
            } else {
                counters.put(sourcePlugin, new Integer(count.intValue() + 1));
            }
        }
        // Build the notification summary message
        Localization localization = controller.getLocalization();
        shortMsg = localization.getLanguage("items_ignored_short_notification");

        // Add one line per source
        StringBuffer detailedMessage = new StringBuffer();
        Enumeration sources = counters.keys(); 
        while (sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = (SourcePlugin)sources.nextElement();
            Integer count = (Integer)counters.get(sourcePlugin);
            
            String detail = localization.getLanguageWithNumber("items_ignored_detailed_notification",
                    sourcePlugin.getTag(), count.intValue());
            String reason = localization.getLanguage("items_ignored_detailed_notification_size_reason");
            
            Customization customization = controller.getCustomization();
            String maxVideoSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(),
                    localization.getLanguage("accountsettings_unitsMB"),
                    localization.getLanguage("accountsettings_unitsGB"));
            
            reason = StringUtil.replaceAll(reason,"${SIZE}", maxVideoSizeFormatted);

            detailedMessage.append(detail).append(" ").append(reason).append("\n");
        }
        longMsg = detailedMessage.toString();
    }

    public String getDetailedMessage() {
        if (longMsg == null) {
            computeMessages();
        }
        return longMsg;
    }

    public class IgnoredItem {
        
        private SourcePlugin sourcePlugin;
        private String path;
        private long size;
        private int reason;

        public IgnoredItem(SourcePlugin sourcePlugin, String path, long size, int reason) {
            this.sourcePlugin = sourcePlugin;
            this.path = path;
            this.size = size;
            this.reason = reason;
        }

        public SourcePlugin getSourcePlugin() {
            return sourcePlugin;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public int getReason() {
            return reason;
        }
    }
}
