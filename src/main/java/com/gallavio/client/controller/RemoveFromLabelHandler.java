/*
 * Handles a request to take items out of a label by first showing a localized feedback message and
 * then scheduling a RemoveFromLabelTask on the controller's network task executor. The removal
 * itself runs later on that executor, so the message appears before any server work happens.
 * Localization and the display manager are taken from the controller once, at construction.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RemoveFromLabelTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Provides remove from label operation handling.
 */
public class RemoveFromLabelHandler {
    
    private static final String TAG_LOG = RemoveFromLabelHandler.class.getSimpleName();
    
    private SourcePlugin sourcePlugin;
    private Controller controller;
    private Localization localization;
    private DisplayManager displayManager;
            
            
    /**
     * Caches the controller's localization and display manager, so later changes to those objects
     * on the controller are not seen by this handler.
     */
    public RemoveFromLabelHandler(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }    
    
    /**
     * Remove items from label.
     * @param itemsIds itemsIds
     * @param label label
     * @param screen the screen that started the operation
     */
    public void handleRemoveItemsFromLabel(Vector<Long> itemsIds, Label label, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleRemoveItemsFromLabel");
        }
        
        //show the remove feedback toast
        String removeToastMessage = localization.getLanguageWithNumber("remove_from_label_adding_toast", 
                                                    sourcePlugin.getTag(), itemsIds.size());
        // The localized text is chosen by source tag and item count first; only then is the
        // label-name placeholder filled in.
        removeToastMessage = StringUtil.replaceAll(removeToastMessage, "${LABEL_NAME}" , label.getName());
        displayManager.showMessage(screen, removeToastMessage);
        
        // The task receives the same id vector and label, so callers should not change that vector
        // after this call while the task may still be pending.
        RemoveFromLabelTask task = new RemoveFromLabelTask(itemsIds, label,
                sourcePlugin, controller);
        // priority 11, reason 5
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 
                                11, TaskType.TYPE_REMOVE_FROM_LABEL);
    }
}
