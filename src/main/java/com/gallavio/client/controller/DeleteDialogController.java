/*
 * Asks the user to confirm deleting a set of items from one source and, on confirmation, passes
 * them to DeleteItemsHandler. promptItemDeletion chooses the dialog wording in this order: trash
 * wording when the server capabilities report trash support, plain delete wording otherwise or
 * when the server version is unknown, and local-delete wording whenever any selected item is local
 * only. The yes action deletes, runs the optional caller callback, then may show a count message,
 * while the no action only logs.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class DeleteDialogController {
    private static final String TAG_LOG = DeleteDialogController.class.getSimpleName();

    /**
     * Selected item ids; the helper methods iterate them as Long values, so every element must be
     * a Long.
     */
    private Vector itemsIds;
    private SourcePlugin sourcePlugin;
    private Screen screen;
    private Controller controller;
    private DisplayManager displayManager;
    private Localization localization;


    /**
     * The display manager and localization are read from the controller right away, so nController
     * must not be null.
     */
    public DeleteDialogController(Vector itemIds, SourcePlugin plugin, Screen scr, Controller nController) {
        itemsIds = itemIds;
        sourcePlugin = plugin;
        screen = scr;
        controller = nController;
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
    }

    public void promptItemDeletion() {
        promptItemDeletion(null);
    }

    /**
     * When deleteConfirmAction is not null, it runs after the items have been passed to the delete
     * handler and before any confirmation message; pass null for no callback.
     */
    public void promptItemDeletion(final Runnable deleteConfirmAction){
        String message = "";
        String actionText = "";
        String cancelText = "";


        boolean localFilesSelected = areLocalFilesSelected(itemsIds);

        try {
            // The wording depends on whether the server supports trash. If the server version is
            // unknown, the exception is caught and the plain delete wording is used unless
            // the local-only branch below replaces it.
            if(ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                message = localization.getLanguageWithNumber("open_item_trash_question", sourcePlugin.getTag(), itemsIds.size());
                actionText = localization.getLanguage("open_item_trash_confirm");
                cancelText = localization.getLanguage("open_item_trash_cancel");

            } else {
                message = localization.getLanguageWithNumber("open_item_delete_question", sourcePlugin.getTag(), itemsIds.size());
                actionText = localization.getLanguage("open_item_delete_confirm");
                cancelText = localization.getLanguage("open_item_delete_cancel");
            }
        }catch (UnknownSapiVersionException e) {
           e.printStackTrace();
           message = localization.getLanguageWithNumber("open_item_delete_question", sourcePlugin.getTag(), itemsIds.size());
           actionText = localization.getLanguage("open_item_delete_confirm");
           cancelText = localization.getLanguage("open_item_delete_cancel");
        }


        // Local-only wording overrides whichever server wording was chosen above, and a single
        // local-only item among many selected items is enough to trigger it.
        if(localFilesSelected) {
            message = localization.getLanguageWithNumber("open_item_local_delete_question", sourcePlugin.getTag(), itemsIds.size());
            actionText = localization.getLanguage("open_item_local_delete_confirm");
            cancelText = localization.getLanguage("cancel_button");
        }

        Runnable yesAction = new Runnable() {
            public void run() {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "DELETE/TRASH confirmed");
                }

                // Counted before the items are passed for deletion, so it reflects their metadata
                // at confirmation time; example: three ids of which two are remote give
                // itemsDeleted 2.
                int itemsDeleted = getRemoteFilesCounter(itemsIds);
                DeleteItemsHandler deleteItemsHandler = new DeleteItemsHandler(sourcePlugin, controller);
                deleteItemsHandler.deleteItems(itemsIds);
                if(deleteConfirmAction != null) {
                    deleteConfirmAction.run();
                }

                try {
                    // The count message appears only with trash support and at least one remote
                    // item; if the server version is unknown, the stack trace is printed and no
                    // message is shown.
                    if(ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH) && itemsDeleted > 0) {
                        String confirmMessage = localization.getLanguageWithNumber("open_item_delete_message", sourcePlugin.getTag(), itemsDeleted);
                        displayManager.showMessage(screen, confirmMessage);
                    }
                }catch (UnknownSapiVersionException e) {
                    e.printStackTrace();
                }

            }
        };

        Runnable noAction = new Runnable() {
            public void run() {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "DELETE/TRASH cancelled");
                }
            }
        };

        // Nothing is deleted until the user picks the action button, and the cancel button runs
        // only the logging in noAction.
        displayManager.askGeneralTwoAnswersQuestion(
                screen, message, yesAction, actionText, noAction, cancelText, 0);

    }

    /**
     * Returns true as soon as one item is local only, and false for an empty list.
     */
    private boolean areLocalFilesSelected(Vector<Long> itemsIds) {
        for (Long id : itemsIds) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, sourcePlugin.getMetadataTable());
            if (MediaMetadataUtils.isLocalOnlyItem(item)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts the items their metadata marks as remote; an empty list gives 0, which suppresses the
     * trash confirmation message.
     */
    private int getRemoteFilesCounter(Vector<Long> itemsIds) {
        int count = 0;
        for (Long id : itemsIds) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(id, sourcePlugin.getMetadataTable());
            if (MediaMetadataUtils.isRemoteItem(item)) {
               count++;
            }
        }
        return count;
    }
}
