package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * This class is responsible to handle interactions between the SourcePlugin, 
 * LabelPicker and local transfer services. <br/>
 * This handler receives the following requests:
 *   - prompt user to select or add a new label for a set of items (handlePromptLabelPickerForItems)
 * In response to these requests this handler have several "output" paths at its disposal
 *   - DisplayManager: to display the label picker
 *   - UploadAndAddToLabelTrigger: to handle the local apply/upload pipeline necessary to add the 
 *   items to the label.
 * Additionally this handler receives the results of the label picker
 *   - labelPickerResultLabelSelected: label selected notification
 *   - labelPickerResultCreateNewLabel: add a label notification
 *   - labelPickerResultCancelled: user cancelled label selection
 * 
 * How it works
 * If some of the items are local only, the label picker is displayed under the bandwidth saver
 * control, otherwise it is displayed directly. When the user selects or creates a label, the
 * upload and apply to label pipeline is started and a toast is displayed to inform the user.
 */
public class AddToLabelHandler implements LabelPickerResultReceiver {

    private static final String TAG_LOG = AddToLabelHandler.class.getSimpleName();

    private LabelPickerInfo labelPickerInfo = null;
    
    // Controller services handled by the label picker flow controller
    private SourcePlugin sourcePlugin;
    private Localization localization;
    private DisplayManager displayManager;
    private BandwidthSaverController bandwidthSaverController;
    
    /**
     * Triggering objects
     */
    private UploadAndAddToLabelTrigger uploadAndAddToLabelTrigger;

    public AddToLabelHandler(SourcePlugin sourcePlugin, final Controller controller) {
        this.sourcePlugin = sourcePlugin;

        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.bandwidthSaverController = controller.getBandwidthSaverController();

        this.uploadAndAddToLabelTrigger = new UploadAndAddToLabelTrigger(controller);
    }

    /**
     * Trigger a label picker flow for the items in input which handle completely the 
     * user interaction for adding items to label
     * 
     * @param itemsIds
     * @param screen
     */
    public void handlePromptLabelPickerForItems(final Vector<Long> itemsIds, final Screen screen) {
        // Check if uploading is required
        Table metadata = sourcePlugin.getMetadataTable();
        // The label picker is routed through the bandwidth saver only when at least one item is
        // local only; otherwise it opens directly with no confirmation.
        if (isUploadNeeded(itemsIds, metadata)) {
            // Find the larger item to be uploaded
            int sizeIdx = metadata.getColIndexOrThrow("size");
            // Only local-only items count toward the largest size, since already uploaded items
            // cause no transfer. With sizes 3, 8 and 5 where only the 3 and 5 are local only,
            // maxSize ends at 5; if none qualifies it stays 0.
            long maxSize = 0;
            for (int i = 0; i < itemsIds.size(); i++) {
                long itemId  = itemsIds.elementAt(i).longValue();
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    long size = itemTuple.getLongField(sizeIdx);
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }
            // This is needed because local variables referenced from an inner class must be final
            final long finalMaxSize = maxSize;
            // Ask the user confirmation - if the user accept, the 'action' received in the
            // run method will be executed
            final BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() { public void run() {
                promptLabelPickerForItems(itemsIds, screen);
            } 
            // Lets the bandwidth saver compare its threshold with the largest pending upload: with
            // finalMaxSize 5, a threshold of 4 yields true and a threshold of 5 yields false.
            public boolean transfersItemsBiggerThan(long size) {
                return finalMaxSize > size;
            }};
            bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, continueAction, false, true, false);
        } else {
            // Nothing to upload, simply prompt the label picker
            promptLabelPickerForItems(itemsIds, screen);
        }
    }

    // ------------------------------------------------------------ LabelPickerResultReceiver interface for result callbacks
    
    public void labelPickerResultLabelSelected(Label label, Screen fromScreen) {
        // A null labelPickerInfo means no picker flow is pending or it was already consumed, so a
        // late or repeated result is ignored.
        if (labelPickerInfo != null) {
            handleAddItemsToLabel(labelPickerInfo.getItemsIds(), label, fromScreen);
            // Cleared after use so each picker session adds items at most once.
            labelPickerInfo = null;
        }
    }

    public void labelPickerResultCreateNewLabel(String newLabelName, Screen fromScreen) {
        if (labelPickerInfo != null) {
            handleAddItemsToNewLabel(labelPickerInfo.getItemsIds(), newLabelName, fromScreen);
            labelPickerInfo = null;
        }
    }

    public void labelPickerResultCancelled() {
        // No items added !
        labelPickerInfo = null;
    }

    /**
     * Performs a label add items command and related pre/post operations 
     */
    private void handleAddItemsToLabel(Vector<Long> itemsIds, final Label label, Screen fromScreen) {
        // Inform the user about the operation in progress only if there is the need - that is
        // if there is at least one item that is not included in the label yet. The check with
        // allItemsBelongToLabel is thread-blocking
        String toastMessageKey;
        // This query blocks the calling thread. When every item is already in the label no
        // pipeline starts and only the already-added toast is shown.
        if (allItemsBelongToLabel(itemsIds, label)) {
            toastMessageKey = "add_to_label_failed_toast_already_added";
        } else {
            // Start the 'under the hood' magic
            uploadAndAddToLabelTrigger.start(itemsIds, label, sourcePlugin);
            toastMessageKey = "add_to_label_adding_toast";
        }
        // Show the toast only if there is a screen to show it on
        if (fromScreen != null) {
            // The count picks the plural form of the message and ${LABEL_NAME} is then replaced
            // with the label name.
            String message = localization.getLanguageWithNumber(toastMessageKey, sourcePlugin.getTag(), itemsIds.size());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
            displayManager.showMessage(fromScreen, message);
        }
    }

    /**
     * Same as in the above method but for a new label
     */
    private void handleAddItemsToNewLabel(Vector<Long> itemsIds, final String labelName, Screen fromScreen) {
        // Start the 'under the hood' magic with a temporary, at this point, label (wrt the local DB)
        Label newLabel = new Label(-1, labelName);
        uploadAndAddToLabelTrigger.start(itemsIds, newLabel, sourcePlugin);

        // Show the toast only if there is a screen to show it on
        if (fromScreen != null) {
            String message = localization.getLanguageWithNumber("add_to_label_adding_toast", sourcePlugin.getTag(), itemsIds.size());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", labelName);
            displayManager.showMessage(fromScreen, message);
        }
    }

    /**
     * Trigger the label picker flow. 
     * @param itemsIds
     */
    private void promptLabelPickerForItems(Vector<Long> itemsIds, Screen screen) {
        // State is stored before the picker is shown, so the result callbacks can find the items;
        // a second prompt overwrites any pending one.
        labelPickerInfo = new LabelPickerInfo(itemsIds);
        displayManager.showScreenFromParent(Controller.LABEL_PICKER_SCREEN_ID, sourcePlugin, screen);
    }

    // ------------------------------------------------------------- Methods for chacking conditions on items
    
    /**
     * Check if at least one of the items needs to be uploaded
     * @param itemsIds
     * @param metadata
     * @return true if at least one item is local only, false otherwise
     */
    private boolean isUploadNeeded(Vector<Long> itemsIds, Table metadata) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Checking if items need to be uploaded prior to add to label");
        }

        // Any exception while querying leaves this false, so a failed check behaves as "no upload
        // needed" and the bandwidth saver step is skipped.
        boolean uploadNeeded = false;
        try {
            metadata.open();
            for (Long id : itemsIds) {
                QueryFilter nameFilter = metadata.createQueryFilter(id);
                QueryResult results = metadata.query(nameFilter);
                try {
                    // Ids with no metadata row are skipped and never force an upload.
                    if (results.hasMoreElements()) {
                        Tuple m = results.nextElement();                       
                        if (MediaMetadataUtils.isLocalOnlyItem(m)) {
                            // At least one item is local only, so the upload is needed
                            if(Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "At least item id " + id + " needs to be uploaded on server");
                            }
                            uploadNeeded = true;
                            // Stop here
                            break;
                        }
                    }
                } finally {
                    // Each result is closed before the next query and also when the loop breaks
                    // early.
                    results.close();
                }
            }
        } catch(Exception ex) {    
            Log.error(TAG_LOG, "Failed to check item", ex);
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the result already computed.
                metadata.close();
            } catch (Exception e) {
            }
        }
        if (uploadNeeded) {
            return true;
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "All items have been already uploaded.");
            }
            return false;
        }
    }

    /**
     * Check if all the items belong to the label provided by input
     * @param itemsIds
     * @param label
     * @return true if all items belong to the label, false otherwise
     */
    public boolean allItemsBelongToLabel(Vector<Long> itemsIds, Label label) {
       Table labelMembership = sourcePlugin.getLabelMembership().getTable();
       boolean allItemsBelongToLabel = false;
       try {
           labelMembership.open();
           
           QueryResult results = null;
           int itemIdIndex = labelMembership.getColIndexOrThrow("item_id");
           int labelIdIndex = labelMembership.getColIndexOrThrow("label_id");
           // Set true only after the table opens, so an empty id list returns true while a failure
           // before the loop returns false.
           allItemsBelongToLabel = true;
           for (Long id : itemsIds) {
               QueryFilter queryFilter = labelMembership.createQueryFilter();
               // Both filters are on equality, so a match means this exact item and label pair is
               // present.
               queryFilter.setValueFilter(itemIdIndex, true, 0, id);
               queryFilter.setValueFilter(labelIdIndex, true, 0, label.getId());
               try {
                   results = labelMembership.query(queryFilter);
                   if(!results.hasMoreElements()) {
                       // One missing membership is enough to answer false, so the loop stops
                       // there.
                       allItemsBelongToLabel = false;
                       break;
                   }
               } finally {
                   results.close();
               }
           }
       } catch(Exception ex) {    
           // On any error the answer is false, which makes the caller start the add pipeline
           // instead of claiming all items are already present.
           allItemsBelongToLabel = false;
           Log.error(TAG_LOG, "Failed to check items label membership", ex);
       } finally {
           try {
               labelMembership.close();
           } catch (Exception e) {
           }
       }
       return allItemsBelongToLabel;
    }

    /**
     * The label picker state info
     */
    private class LabelPickerInfo {
        /**
         * The constructor replaces this empty vector with the caller's reference; later changes to
         * that vector show up here.
         */
        private Vector<Long> itemsIds = new Vector<Long>();
        public LabelPickerInfo(Vector<Long> itemsIds) {
            this.itemsIds = itemsIds;
        }
        public Vector<Long> getItemsIds() {
            return itemsIds;
        }
    }
}
