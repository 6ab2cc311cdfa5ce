package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * Offers the external services the items can be shared with: one option per cached service that
 * supports the source. Copyrighted items may only be sent privately, to recipients.
 */
public class ShareDialogController extends OpenItemDialogController {

    private final boolean hasCopyrightedItems;

    public ShareDialogController(Vector<Long> itemsIds, SourcePlugin sourcePlugin, Screen screen,
            Controller controller, boolean hasCopyrightedItems) {
        super(itemsIds, sourcePlugin, screen, controller);
        this.hasCopyrightedItems = hasCopyrightedItems;
    }

    @Override
    protected ShareDialogOption[] getDropdownShareOptions() {
        Vector<ShareDialogOption> options = new Vector<ShareDialogOption>();
        ExternalServiceCache cache = controller.getExternalServiceCache();
        // No cache or no cached services gives an empty array, not null.
        Vector services = cache != null ? cache.getCachedServices() : null;
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                final Service service = (Service) services.elementAt(i);
                if (!service.getSupportedSources().contains(sourcePlugin.getTag())
                        || (hasCopyrightedItems && !service.getSupportsRecipients())) {
                    continue;
                }
                // options.size() before the add is the option's position, so the kept services are
                // numbered 0, 1, 2 in cache order.
                options.addElement(new ShareDialogOption(displayManager, screen, service.getDisplayName(),
                        options.size(), service) {
                    public void onClick() {
                        new ShareItemsHandler(sourcePlugin, screen, controller).shareItemsWithService(itemsIds, service);
                        // The completion action is optional; it runs after the share has been
                        // handed to ShareItemsHandler.
                        if (getOptionCompletedAction() != null) {
                            getOptionCompletedAction().run();
                        }
                    }
                });
            }
        }
        return options.toArray(new ShareDialogOption[options.size()]);
    }
}
