/*
 * Drives one source's full view screen. It holds the label, device, folder and search filters,
 * picks from them which of the view's metadata, folder and device panes are active, and computes
 * and caches the data each pane shows through subclass hooks. Changing a filter leads to
 * reloadAll(), which chooses the panes, drops the caches and pushes fresh data to the view; the
 * action bar title is recomputed after each push. Bus handlers for metadata, folder and label
 * membership table changes wake daemon threads that turn a burst of changes into one reload after
 * a one second delay, while configuration and item player messages refresh the view directly.
 * Multi-select mode keeps two id lists in step with the thumbnails' marks, and onDestroy() and
 * onResume() undo and redo the bus registrations.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.DeviceView;
import com.gallavio.client.ui.view.DeviceViewBinder;
import com.gallavio.client.ui.view.DeviceViewFactory;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.FullSourceViewContainer;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements a controller for the FullSourceView. A subclass should
 * implement filter possibilities depending on the source nature
 *
 */
public abstract class FullSourceViewController implements WidgetController,
                                                          ThumbnailViewFactory,
                                                          ThumbnailViewBinder,
                                                          FolderViewFactory,
                                                          FolderViewBinder,
                                                          DeviceViewFactory,
                                                          DeviceViewBinder {

    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();
    /**
     * Replaced by the widget passed to onResume(), so later calls go to the most recently resumed
     * view; the refresh methods skip their push when it is null.
     */
    protected FullSourceView view;
    protected Controller controller;
    protected Localization localization;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected SourcePlugin sourcePlugin;
    /**
     * Each table event handler is paired with a BasicTableEventListener below it; the pairs are
     * created together in registerBusListenerIfNeeded() and nulled together in onDestroy(), and
     * each listener owns a running daemon thread until its own onDestroy() is called.
     */
    private MetadataTableEventHandler metadataTableEventHandler;
    private FoldersTableEventHandler foldersTableEventHandler;
    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private BasicTableEventListener metadataTableEventListener;
    private BasicTableEventListener foldersTableEventListener;
    private BasicTableEventListener labelMembershipTableEventListener;
    /**
     * Created once and kept after onDestroy(), which only unregisters it; the item player listener
     * below follows the same rule.
     */
    private ConfigurationChangeListener configurationChangeListener;
    private ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener;
    /**
     * Lazy caches for the three panes: null means stale, the matching get method recomputes on
     * next access, and the invalidate methods reset them.
     */
    private Object metadata;
    private Object foldersData;
    private Object deviceData;
    /**
     * Built once in the constructor for this source; the label and save handlers are also handed
     * out as result receivers by getLabelPickerResultReceiver() and getSaveToResultReceiver().
     */
    private final AddToLabelHandler addToLabelHandler;
    private final RemoveFromLabelHandler removeFromLabelHandler;
    private final SaveItemsHandler saveItemsHandler;
    /**
     * holds the filter by label
     */
    private Label filterByLabel;

    /**
     * holds the filter by device
     */
    private Device filterByDevice;

    /**
     * holds the filter by folder
     */
    private Folder filterByFolder;

    /**
     * holds the filter by search
     */
    private String filterBySearch;

    /**
     * holds a tree of folders
     */
    private FolderTree filterByFolderTree;

    // Selected items
    protected final Vector<Long> selectedItems = new Vector<Long>();
    protected final Vector<Long> selectedCopyrightedItems = new Vector<Long>();
    /**
     * Changed only inside the UI thread runnable of setMultiSelectEnabled(), which also runs the
     * enter and exit hooks.
     */
    protected boolean multiSelectEnabled = false;
    /**
     * Guards registerBusListenerIfNeeded(), so the constructor and each onResume() register the
     * handlers at most once between onDestroy() calls.
     */
    private boolean registeredOnBus = false;
    /**
     * Copied into each thumbnail by bindThumbnailView(), so a change affects only thumbnails bound
     * afterwards.
     */
    private boolean marksLayerOverThumbnailsEnabled = true;
    // constants ---------------------------------------

    public static class MultiSelectActionBarIds {
        public final static int CANCEL = 1;
    }
    
    /**
     * Reacts to configuration changes of this controller's own source: it toggles the view's
     * enabled state, reloads all panes only when the source becomes enabled, and refreshes the
     * title in either case because the title falls back to the source label when the source is
     * disabled.
     */
    private class ConfigurationChangeListener implements BusMessageHandler {

        private SourcePlugin sourcePlugin;

        public ConfigurationChangeListener(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }

        /**
         * Receives a message from the bus
         *
         * @param message the message received from the bus
         */
        public void receiveMessage(BusMessage message) {


            if (message instanceof Configuration.ConfigurationChangeMessage) {

                Configuration.ConfigurationChangeMessage ccm = (Configuration.ConfigurationChangeMessage) message;

                if (ccm.getType() == 4) {

                    // Reference comparison: a change reported for any other plugin instance is
                    // ignored.
                    if (ccm.getSource() == sourcePlugin) {

                        boolean enabled = sourcePlugin.getConfig().getEnabled();
                        view.setEnabled(enabled);
                        if (enabled) {
                            reloadAll();
                        }
                        updateActionBarTitle();
                    }
                }
            }
        }

        /**
         * Asks the handler to run on a separate thread.
         *
         * @return is this handler an asynchronous handler?
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Refreshes the thumbnails when the item player reports a status change for this controller's
     * source; it is never registered for SelectiveUploadViewController instances.
     */
    private class ItemPlayerStatusChangeMessageListener implements BusMessageHandler {

        /**
         * Receives a message from the bus
         *
         * @param message the message received from the bus
         */
        public void receiveMessage(BusMessage message) {
            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got item player status change message");
                }
                ItemPlayer.ItemPlayerStatusChangeMessage statusChange = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
                // Status changes of another source plugin are traced above but cause no refresh.
                if (sourcePlugin == statusChange.getSourcePlugin()) {
                    refreshMetadataView();
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "ItemPlayerStatusChangeMessage - Full source view got message, but is not an item player status change message!");
                }
            }
        }

        /**
         * Asks the handler to run on a separate thread.
         *
         * @return is this handler an asynchronous handler?
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * sourcePlugin must be set before the handlers and the bus registration, since both use it;
     * because registerBusListenerIfNeeded() runs here, a subclass override of getDataTable() is
     * called before that subclass's constructor body has run.
     */
    public FullSourceViewController(FullSourceView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        this.sourcePlugin = view.getSourcePlugin();

        addToLabelHandler = new AddToLabelHandler(sourcePlugin, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(sourcePlugin, controller);
        saveItemsHandler = new SaveItemsHandler(sourcePlugin, controller);

        registerBusListenerIfNeeded();
    }

    /**
     * Starts on the metadata pane alone and pushes all three datasets; no filter is set yet, which
     * matches the last branch of reloadAll().
     */
    public void initView() {
        // By default we show the metadata view
        view.setMetadataActive(true);
        view.setFoldersActive(false);
        view.setDeviceActive(false);
        refreshAll();
    }

    /**
     * The ordered view is built over getDataTable(), so a subclass that overrides the table also
     * changes what this returns.
     */
    public MediaOrderedView createMediaOrderedView() {
        return sourcePlugin.createDetailedMediaOrderedView(getDataTable());
    }

    public void setMultiSelectEnabled(boolean value) {
        view.runOnUIThread(new Runnable() {
            public void run() {
                // The flag is read and changed on the UI thread; setting the value it already has
                // does nothing, so the enter and exit hooks run only on a real transition.
                if (multiSelectEnabled != value) {
                    multiSelectEnabled = value;
                    if (isMultiSelectEnabled()) {
                        enterMultiSelectMode();
                    } else {
                        exitMultiSelectMode();
                    }
                }
            }
        });
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }
    
    public boolean isMultiSelectSupported() {
        return sourcePlugin.supportsMultiSelect();
    }
 
    /**
     * Every tuple lookup in this class and the metadata table event handler use this table.
     */
    public Table getDataTable() {
        return sourcePlugin.getMetadataTable();
    }

    protected void enterMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "enterMultiSelectMode");
        }
        // Refreshing the folders pane rebinds the folder views, and bindFolderView() disables them
        // while multi-select is on.
        refreshFoldersDataView();
    }

    protected void exitMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exitMultiSelectMode");
        }

        // An active search is cleared first; setSearchActive(false) then calls cancelFilter(),
        // which also drops any label, folder and device filter, and only then is the selection
        // emptied.
        if (isSearchActive()) {
            cancelFilterBySearch();
            setSearchActive(false);
        }

        unselectAllItems();
    }

    /**
     * Clears both id lists, updates title and actions, then refreshes the metadata pane so that
     * rebound thumbnails read the empty list through isItemSelected().
     */
    public void unselectAllItems() {
        selectedItems.clear();
        selectedCopyrightedItems.clear();
        selectedItemsChanged();
        refreshMetadataView();
    }

    public void selectAllItems() {
        // Both selectedItems and selectedCopyrightedItems are reset and refilled.
        selectedItems.clear();
        selectedCopyrightedItems.clear();
        // Both lists are refilled from every item of the current media set view, keeping only
        // items smaller than the source's maximum item size.
        MediaSetView mediaSetView = getMetadataMediaSetView();
        for (int i = 0; i < mediaSetView.getCount(); i++) {
            Long itemId = mediaSetView.getItemAt(i);
            Tuple item = getTupleForItemId(itemId);

            // Strict comparison: an item exactly at the limit is skipped. Example with a 100 MB
            // limit and sizes of 20, 100 and 150 MB: only the 20 MB item is selected.
            if (sourcePlugin.getConfig().getMaxItemSize() > item.getLongField(item.getColIndexOrThrow("size"))) {
                selectedItems.add(mediaSetView.getItemAt(i));
                if (isCopyrighted(item)) {
                    selectedCopyrightedItems.add(itemId);
                }
            }
        }

        // Any skipped item makes the two counts differ; the message names the limit by filling
        // ${MAX_SIZE} with the size formatted in the localized MB or GB unit.
        if (mediaSetView.getCount() != selectedItems.size()) {
            String errorMsg = localization.getLanguageWithSource("multiselect_all_cannot_select_for_size",
                    sourcePlugin.getTag());
            String maxSizeFormatted = StringUtil.getFormattedSize(sourcePlugin.getConfig().getMaxItemSize(), localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
            errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            displayManager.showMessage((Screen) view.getContainerUiScreen(), errorMsg);
        }

        selectedItemsChanged();
        refreshMetadataView();
    }

    /**
     * Keeps ids whose tuple is not reported cloud only: local only items and items whose location
     * whereIs() cannot tell (null) both stay. The input vector is left unchanged.
     */
    protected Vector<Long> localItems(Vector<Long> selectedItemsIds) {
        Vector<Long> localItems = new Vector<Long>();
        for (Long itemId : selectedItemsIds) {
            if (isCloudOnly(MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable())) == false) {
                localItems.add(itemId);
            }
        }
        return localItems;
    }

    public void onThumbnailClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailClicked - id: " + tv.getItemId());
        }
        // In multi-select a click toggles the item; otherwise it opens the previewer over the
        // current media set view with the active label filter.
        if (isMultiSelectEnabled()) {
            if (tv.isItemSelected()) {
                unselectItem(tv);

                // On the selective upload screen, removing the last selection leaves multi-select
                // (only for sources with a search filter) and refreshes the title.
                if ((view.getContainerUiScreen() instanceof SelectiveUploadScreen) &&
                        getSelectedItemsCount() == 0) {

                    if (supportsSearchFilter()) {
                        setMultiSelectEnabled(false);
                    }

                    updateActionBarTitle();
                }

            } else {
                checkAndSelectItem(tv);
            }
        } else {
            Previewer previewer = new Previewer(sourcePlugin, controller);
            previewer.open(tv.getItemId(), getMetadataMediaSetView(), getLabelFilter());
        }
    }

    
    public void onFolderClicked(FolderView fv) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onFolderClicked: " + fv.getFolder() + " current device is " + getDeviceFilter());
        }

        // Folder clicks are ignored in multi-select, matching bindFolderView(), which disables the
        // folder views then.
        if (!isMultiSelectEnabled()) {
            Folder f = fv.getFolder();
            // A folder of type 1 gets the current device's name copied in; backPressed() and
            // filterOnFirstAvailableParent() read a magic folder's device name to step back to its
            // device.
            if (f.getType() == 1L) {
                if (getDeviceFilter() != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "this is a magic folder, setting device name: " + " " + getDeviceFilter());
                    }
                    f.setDeviceName(getDeviceFilter().getName());
                }
            }
            filter(f);
        }
    }

    public void onDeviceClicked(DeviceView dv) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDeviceClicked: " + dv.getDevice());
        }

        // As with folders, device clicks do nothing in multi-select; filter(Device) also resets
        // the folder filter to the root.
        if (!isMultiSelectEnabled()) {
            filter(dv.getDevice());
        }
    }

    protected String computeActionBarTitle(boolean isMultiselectEnabled) {
        // Returns null when this view is not the container's current one, except on the selective
        // upload controller. For the current view a label filter wins over any folder or device
        // filter; the root folder shows a devices or folders heading, or the device description
        // when a device is chosen; a non-root folder shows its name and item count; no folder
        // shows the item count or, for a disabled source, the source label. Multi-select replaces
        // the text with the selection count everywhere except the device description.
        String title = null;
        if (isCurrentFullSourceView()) {
            if (filterByLabel != null) {
                Log.debug(TAG_LOG, "We are in label mode");
                title = localization.getLanguageWithSource("actionbar_items_filtered_with_label", sourcePlugin.getTag());
                title = StringUtil.replaceAll(title, "${LABEL}", filterByLabel.getDisplayName());
                // The count inside the localized label string's parentheses is overwritten with
                // the metadata size.
                title = updatePreviewablesCount(title, String.valueOf(getMetadataSize()));
                if (isMultiSelectEnabled()) {
                    Log.debug(TAG_LOG, "We are in multi-select mode into label mode");
                    title = getActionBarTitleStringWithMultiSelectEnabled();
                }
            }
            else {
                if (Folders.createOrRetrieveFolderRoot().equals(filterByFolder)) {
                    if (filterByDevice == null) {
                        Log.debug(TAG_LOG, "We are in folder mode with the root folder , no device selected");
                        // The root heading depends on countDevices(): with zero devices the root
                        // holds folders, otherwise it lists devices.
                        if (countDevices()==0) {
                            title = localization.getLanguage("actionbar_action_folders");
                        } else {
                            title = localization.getLanguage("actionbar_items_devices");
                        }
                        if (isMultiSelectEnabled()) {
                            Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                            title = getActionBarTitleStringWithMultiSelectEnabled();
                        }
                    } else {
                        // A new device view is created only to format the chosen device's
                        // description.
                        title = createDeviceView().getDescription(controller.getLocalization(),filterByDevice,-1,1);
                    }
                } else {
                    if (filterByFolder != null) {
                        Log.debug(TAG_LOG, "We are in folder mode");
                        title = localization.getLanguageWithNumber("actionbar_items_filtered_with_folder",getMetadataSize());
                        title = StringUtil.replaceAll(title, "${FOLDER}", filterByFolder.getName());
                        if (isMultiSelectEnabled()) {
                            Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                            title = getActionBarTitleStringWithMultiSelectEnabled();
                        }
                    } else {
                        if (isMultiSelectEnabled()) {
                            Log.debug(TAG_LOG, "We are in multi-select mode");
                            title = getActionBarTitleStringWithMultiSelectEnabled();
                        } else {
                            // Normal mode with no filter: an enabled source shows its item count,
                            // a disabled one only its label.
                            if (sourcePlugin.getConfig().getEnabled()) {
                                // In normal mode show the items count, except when label mode is active
                                Log.debug(TAG_LOG, "We are in normal mode and source is enabled");
                                title = localization.getLanguageWithNumber("actionbar_items", sourcePlugin.getTag(), getMetadataSize());
                            } else {
                                Log.debug(TAG_LOG, "We are in normal mode but source is disabled");
                                // if the source is disabled, display the name of the source with no number of items
                                title = sourcePlugin.getLabel();
                            }
                        }
                    }
                }
            }
        } else {
            if (this instanceof SelectiveUploadViewController) {
                Log.debug(TAG_LOG, "We are in selective upload view");
                title = getActionBarTitleStringWithMultiSelectEnabled();
            }
        }
        return title;
    }

    /**
     * Keeps everything up to and including the first '(' and appends the number and ')', dropping
     * whatever followed. Example: "Beach (12 items)" with "7" gives "Beach (7)"; a title without
     * '(' comes back unchanged.
     */
    private String updatePreviewablesCount(String title, String number) {
        String newTitle = title;
        if (title.contains("(")){
            newTitle = title.substring(0, title.indexOf('(') + 1) + number + ")";
        }
        return newTitle;
    }

    private String getActionBarTitleStringWithMultiSelectEnabled() {
        int count = getSelectedItemsCount();
        String titleMultiSelect;
        // Example: three selected items fill ${N} with "3"; with none selected the "select items"
        // prompt is used instead.
        if (count > 0) {
            titleMultiSelect = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                    "${N}", String.valueOf(count));
        } else {
            titleMultiSelect = localization.getLanguage("actionbar_select_items");
        }

        return titleMultiSelect;
    }

    public void onThumbnailLongClicked(ThumbnailView tv) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailLongClicked");
        }
        // Long clicks do nothing for sources without multi-select; otherwise they turn it on if
        // needed and select the pressed item unless it is already selected, so a long click never
        // deselects.
        if(isMultiSelectSupported()) {
            if (isMultiSelectEnabled() == false) {
                // Here we are entering in multiselect mode and selecting the
                // item at the same time (if the item is not already selected)
                setMultiSelectEnabled(true);
            }
            
            if (tv.isItemSelected() == false) {
                checkAndSelectItem(tv);
            }
        }
    }

    protected void checkAndSelectItem(ThumbnailView tv) {
        // Thumbnails whose tuple or id is not bound yet are ignored.
        if (tv.getItem() != null && tv.getItemId() != null) {
            // Local only items are refused with a message when the subclass reports local items as
            // not selectable; the isItemSelectable() hook can refuse any other item with its own
            // text.
            if ((!isLocalItemSelectable()) && (MediaMetadataUtils.isLocalOnlyItem(tv.getItem()))) {
                String message = localization.getLanguage("multiselect_msgLocalItems");
                displayManager.showMessage((Screen) view.getContainerUiScreen(), message);
            } else {
                String errorMsg = isItemSelectable(tv.getItem());
                if (errorMsg != null) {
                    displayManager.showMessage((Screen) view.getContainerUiScreen(), errorMsg);
                } else {
                    // The user clicked on an Item that was unselected, so
                    // he/she is (probably) interested in selecting it, let's do
                    // it in this case
                    selectItem(tv);
                }
            }
        }
    }

    /**
     * The default allows local only items; a subclass returns false to make checkAndSelectItem()
     * refuse them.
     */
    public boolean isLocalItemSelectable() {
        return true;
    }

    /**
     * Returns null if the item is selectable. In case the item cannot be selected
     * the method should return an error string, which will be displayed to the
     * user
     */
    protected String isItemSelectable(Tuple item) {
        return null;
    }

    /**
     * The ThumbnailView overloads set the mark on the view itself, then update the id lists
     * through the Long overloads.
     */
    private void selectItem(ThumbnailView tv) {
        tv.setItemSelected(true);
        selectItem(tv.getItemId());
    }

    private void selectItem(Long itemId) {
        // Callers reach this only after the view reported the item unselected, which keeps an id
        // from being added twice to the Vector.
        selectedItems.add(itemId);
        Tuple tupleItem = getTupleForItemId(itemId);
        if (isCopyrighted(tupleItem)) {
            selectedCopyrightedItems.add(itemId);
        }
        selectedItemsChanged();
    }

    private void unselectItem(ThumbnailView tv) {
        tv.setItemSelected(false);
        unselectItem(tv.getItemId());
    }

    private void unselectItem(Long itemId) {
        selectedItems.remove(itemId);
        selectedCopyrightedItems.remove(itemId);
        selectedItemsChanged();
    }

    /**
     * Selection changes update only the action bar; the thumbnail marks are set by the callers or
     * by a metadata refresh.
     */
    public void selectedItemsChanged() {
        updateActionBarTitle();
        updateActionBarActions();
    }

    /**
     * Bound thumbnails read their mark from the list, so a recycled view shows the state of the
     * item it now holds.
     */
    public boolean isItemSelected(ThumbnailView tv) {
        return selectedItems.contains(tv.getItemId());
    }

    /**
     * Returns the number of selected items
     */
    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live Vector, not a copy; addToLabelsSelected() and removeFromLabelsSelected()
     * copy it before handing the ids on.
     */
    public Collection<Long> getSelectedItemsIds() {
        return selectedItems;
    }

    public int getSelectedCopyrightedItemsCount() {
        return selectedCopyrightedItems.size();
    }

    public Vector<Long> getSelectedCopyrightedItemsIds() {
        return selectedCopyrightedItems;
    }

    /**
     * Check if all items are selected
     */
    public boolean areAllItemsSelected() {
        // Compares counts only; with an empty set and nothing selected this returns true.
        return getSelectedItemsCount() == getMetadataSize();
    }

    /**
     * Check if at least one item is selected, but not all of them
     */
    public boolean areSomeItemsSelected() {
        return (getSelectedItemsCount() > 0) && (getSelectedItemsCount() < getMetadataSize());
    }

    /**
     * Called when the hardware back key is pressed
     *
     * @return true if the back was handled, false if it should be passed to the
     * default handling (close the window)
     */
    public boolean backPressed() {
        Log.debug(TAG_LOG, "Back Pressed");
        boolean result = true;
        boolean handled = false;
        // Back first leaves multi-select and counts as handled.
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else {
            // Otherwise a filter is unwound one level at a time: a search text is cleared, a magic
            // folder returns to its device, a device at the root returns to the root listing, and
            // a folder moves to its first surviving parent.
            if (isFiltered() || isSearchActive()) {
                // first , close search if visible and filtered
                if (StringUtil.isNotNullNorEmpty(getSearchFilter())) {
                    // filter("") reloads because the old text was non-empty; the early return
                    // skips the title update below, which reloadAll() already triggers through the
                    // refresh methods.
                    filter("");
                    return result;
                } else {
                    // With a single device its root is the top level, so false lets the default
                    // back handling run.
                    if (countDevices() == 1 && getDeviceFilter() != null &&
                            getFolderFilter() != null &&
                            getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                        // just one device present . cannot go further down
                        return false;
                    }
                    if (getFolderFilter() != null && getFolderFilter().isMagicFolder()) {
                        if (StringUtil.isNotNullNorEmpty(getFolderFilter().getDeviceName())) {
                            Log.debug(TAG_LOG, "We are inside magic folder, let's go up one level to the device it belogs");
                            filter(new Device(getFolderFilter().getDeviceName()));
                            return result;
                        } else if (filterByDevice!=null){
                            filter(filterByDevice);
                            return result;
                        } else {
                            // A magic folder with no device name and no device filter has no known
                            // parent, so back is not consumed.
                            Log.debug(TAG_LOG, "We are inside magic folder, but we don't have a device.  we don't know where to go");
                            return false;
                        }
                    } else if (isFilteredByDevice() && Folders.createOrRetrieveFolderRoot().equals(getFolderFilter())) {
                        // filterFromRootFolder() clears the device filter before showing the root.
                        Log.debug(TAG_LOG, "Filtered by device, let's filter from root folder");
                        filterFromRootFolder();
                        return result;
                    } else {
                            // OK , at this point the user is browsing a device or a folder,
                            // so we set the first parent as filter
                            if (isFilteredByFolder()) {
                                // handled comes from filterOnFirstAvailableParent(), which is true
                                // only when the folder tree supplied a parent; a label-only filter
                                // reaches none of these branches and back returns false.
                                Log.debug(TAG_LOG,"Filtered by folder, let's filter from first available folder");
                                Folder folderFilter = getFolderFilter();
                                handled = filterOnFirstAvailableParent(folderFilter);
                            }
                    }
                }
            }
        }
        // update the title
        updateActionBarTitle();
        result = handled;
        return result;
    }

    /**
     * Called when the search button is pressed
     *
     * @return true if the search was handled, false if it should be passed to
     * the default handling (open the search window)
     */
    public boolean onSearchPressed() {
        boolean result = true;
        boolean falseValue = false;
        if (!supportsSearchFilter()) {
            result = false;
        } else {
            // Returns false for sources without search and while a search text is set. In the
            // remaining case the text is empty, so isSearchActive() is false and the bar is set
            // active.
            if (!isFilteredBySearch()) {
                setSearchActive((!isSearchActive()) ? true : falseValue);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Active means the source supports search and the search text is non-empty; an open but empty
     * search bar counts as inactive.
     */
    public boolean isSearchActive() {
        boolean active = false;
        if (supportsSearchFilter()) {
            String constraint = filterBySearch;
            if (!StringUtil.isNullOrEmpty(constraint)) {
                active = true;
            }
        }
        return active;
    }

    public void setSearchActive(boolean active) {
        if (supportsSearchFilter()) {
            view.setSearchBarActive(active);
            if (!active) {
                // Closing the search bar clears every filter, not only the search text, because
                // cancelFilter() resets label, device and folder too.
                cancelFilter();
            }
        } else {
            // Sources without search keep the bar hidden whatever is asked.
            view.setSearchBarActive(false);
        }
    }

    protected boolean isCurrentFullSourceView() {
        // True only when the container is a FullSourceViewContainer whose current view is this
        // very instance; titles are computed only then.
        boolean current = false;
        Object container = view.getContainerUiScreen();
        if (container instanceof FullSourceViewContainer) {
            FullSourceView currentView = ((FullSourceViewContainer)container).getCurrentFullSourceView();
            if (currentView == view) {
                current = true;
            }
        }
        return current;
    }

    /**
     * Bind the thumbnail view passed as first parameter to the given item
     *
     * @param view the ThumbnailView to bind
     * @param item the item
     */
    public void bindThumbnailView(ThumbnailView view, Tuple item) {
        // The parameter view shadows the field, so every call here goes to the thumbnail.
        view.setMarksEnabled(isMarksLayerOverThumbnailsEnabled());
        view.setItem(item);
        // Selection is read from selectedItems by id rather than kept in the view.
        view.setItemSelected(isItemSelected(view));
        // A download in progress for this source's URI and this item id marks the thumbnail as
        // downloading.
        if (displayManager.isItemDownloading(sourcePlugin.getSyncSource().getSourceUri(),
                view.getItemId())) {
            view.setItemDownloading();
        }
    }

    /**
     * Bind the folder view passed as first parameter to the given folder item
     *
     * @param view the FolderView to bind
     * @param item the item
     */
    public void bindFolderView(final FolderView view, Tuple item) {
        // The folder object is rebuilt from the tuple on every bind.
        view.setFolder(Folders.createFolderFromTuple(item));
        // Disabled during multi-select; enterMultiSelectMode() refreshes the folders so this runs
        // again with the new state.
        view.setViewEnabled(!isMultiSelectEnabled());
        // The final parameter is captured, so the click reports the view it was bound with.
        view.setOnClickListener(new OnClickListener() {
            public void onClick() {
                onFolderClicked(view);
            }
        });
    }

    /**
     * Bind the device view passed as first parameter to the given device item
     *
     * @param view the DeviceView to bind
     * @param item the item
     * @param position the current postion
     * @param size the total size of collection
     */
    public void bindDeviceView(final DeviceView view, Tuple item, int position, int size) {

        // The device is rebuilt from the tuple, position and collection size are passed through as
        // given, and the click listener captures this view as in bindFolderView().
        view.setDevice(Device.from(item));
        view.setPosition(position);
        view.setSizeOfCollection(size);

        view.setOnClickListener(new OnClickListener() {
            public void onClick() {
                onDeviceClicked(view);
            }
        });
    }

    // overridden methods ---------------------------------------
    /**
     * If true, the binder should run on a separate thread
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Undoes the bus registrations and stops the listener threads. The item player listener is
     * kept and registered again by a later onResume(). The handlers are set to null, so a later
     * onResume() creates new ones.
     */
    public void onDestroy() {
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, configurationChangeListener);
        BusService.unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);

        // Clearing the flag after unregistering all five handlers is what lets a later onResume()
        // register again.
        registeredOnBus = false;

        // Each listener is detached and its daemon thread stopped; nulling the fields makes
        // registerBusListenerIfNeeded() build new handler and listener pairs.
        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;

        metadataTableEventListener.onDestroy();
        metadataTableEventListener = null;

        foldersTableEventHandler.setListener(null);
        foldersTableEventHandler = null;

        labelMembershipTableEventHandler.setListener(null);
        labelMembershipTableEventHandler = null;

        foldersTableEventListener.onDestroy();
        foldersTableEventListener = null;

        labelMembershipTableEventListener.onDestroy();
        labelMembershipTableEventListener = null;
    }

    public void onPause() {
    }

    public void onResume(Widget widget) {
        // The controller adopts the resumed widget as its view; a widget that is not a
        // FullSourceView raises a ClassCastException here.
        this.view = (FullSourceView) widget;
        // Re-registers after onDestroy(); after a plain pause the flag is still set and this does
        // nothing.
        registerBusListenerIfNeeded();
    }

    protected FoldersPlugin getFoldersPlugin() {
        return controller.getSourcePluginManager().getFoldersSource();
    }

    protected Folders getFolders() {
        return getFoldersPlugin().getFolders();
    }

    protected void registerBusListenerIfNeeded() {
        if (registeredOnBus == false) {
            // Handlers are built only when missing, which after onDestroy() means fresh pairs for
            // the bus registration below.
            if (metadataTableEventHandler == null) {
                metadataTableEventHandler = new MetadataTableEventHandler(getDataTable(),sourcePlugin);
                // Creating the listener starts its daemon thread; a burst of metadata changes ends
                // in one reloadMetadata() call on that thread.
                metadataTableEventListener = new BasicTableEventListener(new Runnable(){
                    public void run() {
                        reloadMetadata();
                    }
                });
                metadataTableEventHandler.setListener(metadataTableEventListener);
            }

            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);

            if (foldersTableEventHandler == null) {
                foldersTableEventHandler = new FoldersTableEventHandler();
                foldersTableEventListener = new BasicTableEventListener(new Runnable(){
                    public void run() {
                        reloadFoldersData();
                    }
                });
                foldersTableEventHandler.setListener(foldersTableEventListener);
            }
            BusService.registerMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);

            if (labelMembershipTableEventHandler == null) {
                labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();

                labelMembershipTableEventListener = new BasicTableEventListener(new Runnable(){
                    public void run() {
                        // Label membership changes matter only while filtering by label: the
                        // metadata is reloaded, and when the label now has no items, for example
                        // after its last item was removed, the label filter is dropped.
                        if(isFilteredByLabel()) {
                            reloadMetadata();
                            if(getMetadataSize() == 0) {
                                cancelFilterByLabel();
                            }
                        }
                    }
                });
                labelMembershipTableEventHandler.setListener(labelMembershipTableEventListener);
            }
            BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);

            if(configurationChangeListener == null) {
                configurationChangeListener = new ConfigurationChangeListener(sourcePlugin);
            }
            BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, configurationChangeListener);

            if (itemPlayerStatusChangeListener == null) {
                itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();
            }

            // Selective upload controllers never receive item player refreshes.
            if (!(this instanceof SelectiveUploadViewController)) {
                BusService.registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
            }

            registeredOnBus = true;

        }
    }

    /** Reload only metadata */
    public void reloadMetadata() {
        invalidateMetadata();
        refreshMetadataView();
    }

    /** Reload only folders */
    public void reloadFoldersData() {
        getDeviceFilter();
        // The folder filter object may be stale after a folder table change, so it is looked up
        // again by id.
        final Folder currentFolder = getFolderFilter();
        if (currentFolder != null) {
            // A folder with id -1 and no device name is replaced by the root folder itself.
            if (currentFolder.getId() == -1 && currentFolder.getDeviceName().isEmpty()) {
                filterByFolder = Folders.createOrRetrieveFolderRoot();
            } else {
                filterByFolder = getFolders().retrieveFolder(currentFolder.getId());
            }
            // When the folder no longer exists, navigation moves to its first surviving parent
            // using the tree built when the filter was set; the filter calls there reload
            // everything, so the method returns without its own refresh.
            if (filterByFolder == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG,
                            "Unable to find folder with id " + currentFolder.getId() + ", search first parent");
                }
                if (!filterOnFirstAvailableParent(currentFolder)) {
                    Log.debug(TAG_LOG, "Unable to find a parent for this folder, cancelling filter ");
                    cancelFilterByFolder();
                }
                // exit , nothing more to do
                return;
            }
            // The tree is rebuilt from the fresh folder so later lookups see its current ancestry.
            filterByFolderTree = new FolderTree(filterByFolder);
        }
        // Only folders and devices are invalidated and refreshed here; the metadata cache is left
        // as it is.
        invalidateFoldersData();
        invalidateDeviceData();
        refreshFoldersDataView();
        refreshDeviceDataView();
    }

    /**
     * Moves the filter one step up from the folder and returns true only when the folder tree
     * supplied a parent. A magic folder with a device name goes to that device; otherwise the
     * first existing ancestor is used, and reaching the root means the folder's device if it names
     * one, else the root. With no ancestor left the filter falls back to the device or the root
     * listing but false is returned; a missing tree gives false with no change.
     */
    private boolean filterOnFirstAvailableParent(Folder folder) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Filtering on first parent of folder "+folder.getName()+" with device "+folder.getDeviceName());
        }
        if (folder.isMagicFolder() && StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Magic Folder, filtering by device "+folder.getDeviceName());
            }
            filter(new Device(folder.getDeviceName()));
        } else {
            if (filterByFolderTree!=null && folder!=null) {
                Folder parent = filterByFolderTree.getFirstAvailableParent(folder.getId());
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG,"Found parent of of folder "+
                            folder.getName()+
                            ": parent is "+ ((parent == null) ? " null" : parent.getName()));
                }
                if (parent != null) {
                    if (parent.equals(Folders.createOrRetrieveFolderRoot())) {
                        if (StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG,
                                        "Filtering by device "+folder.getDeviceName());
                            }
                            filter(new Device(folder.getDeviceName()));
                        } else {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG,
                                        "Filtering by root folder "+parent.getName());
                            }
                            filter(parent);
                        }
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG,
                                    "Filtering by folder "+parent.getName());
                        }
                        filter(parent);
                    }
                    return true;
                } else {
                        // No surviving ancestor: fall back to the folder's device, or without a
                        // device name to the root listing.
                        if (folder.getDeviceName()!=null) {
                            filter(new Device(folder.getDeviceName()));
                        } else {
                            filterFromRootFolder();
                        }
                }
            }
        }
        return false;
    }

    /**
     * After a change in filters , the way to see data change also. For example,
     * if a device is selected, the folder filter is set to root and the
     * MetadataView should be disabled first
     */
    public void reloadAll() {
        // Pane choice: root folder with no device shows devices only; root folder with a device,
        // or any other folder, shows folders and items; no folder shows items only, plus folders
        // when a device is set. Example: filter(Device) sets the root folder with a device, so
        // that device's folders and items appear.
        if (Folders.createOrRetrieveFolderRoot().equals(getFolderFilter())) {
            Log.debug(TAG_LOG, " folder filter set to root folder ");
            if (getDeviceFilter() == null) {
                // root folder filter and no device selected:
                // devices view is activated
                Log.debug(TAG_LOG,"device filter is null, activating device view");
                setDeviceActive(true);
                setFoldersActive(false);
                setMetadataActive(false);
            } else {
                // root folder filter and device selected:
                // metadata and folder view are activated
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG,"device filter is not null, "
                        + "showing folders inside device "+getDeviceFilter().getName());
                }
                setDeviceActive(false);
                setFoldersActive(true);
                setMetadataActive(true);
            }
        } else {
            if (getFolderFilter() != null) {
                // folder and metadata views are activate
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, " folder filter is not null, set to "+getFolderFilter().getName()+" disabling device, enabling folders and metadata");
                }
                setDeviceActive(false);
                setFoldersActive(true);
                setMetadataActive(true);
            } else {
                // folder filter is null
                Log.debug(TAG_LOG, " folder filter is null ");
                if (getDeviceFilter() == null) {
                    // only metadata activated
                    Log.debug(TAG_LOG, "device filter is null, enabling metadata only");
                    setDeviceActive(false);
                    setFoldersActive(false);
                    setMetadataActive(true);
                } else {
                    // folders and metadata activated
                    Log.debug(TAG_LOG, "device filter is not null , enabling dirs only");
                    setDeviceActive(false);
                    setFoldersActive(true);
                    setMetadataActive(true);
                }
            }
        }
        // Metadata is reloaded first, then folders and devices; reloadFoldersData() can call
        // filter again, and so reloadAll() again, when the current folder has vanished.
        reloadMetadata();
        reloadFoldersData();
    }

    /**
     * The title is updated even when no view is attached.
     */
    public synchronized void refreshMetadataView() {
        if (view!=null) {
            view.updateMetadata(getMetadata());
        }
        updateActionBarTitle();
    }

    /**
     * Also pushes device data, since the folder and device panes are updated together.
     */
    public void refreshFoldersDataView() {
        if (view!=null) {
            view.updateFolders(getFoldersData());
            view.updateDevices(getDeviceData());
        }
        updateActionBarTitle();
    }
    
    public void refreshDeviceDataView() {
        if (view!=null) {
            view.updateDevices(getDeviceData());
        }
        updateActionBarTitle();
    }

    /**
     * Pushes all three panes from the caches, computing only stale ones, without invalidating
     * anything; reloadAll() is the path that recomputes after a filter change.
     */
    public void refreshAll() {
        if (view!=null) {
            view.updateMetadata(getMetadata());
            view.updateFolders(getFoldersData());
            view.updateDevices(getDeviceData());
        }
        updateActionBarTitle();
    }

    public abstract Object getActionMode();

    /**
     * Computed lazily and cached until invalidateMetadata(). The folder and device getters below
     * follow the same rule. The table listeners' threads and the UI thread reload the metadata
     * one at a time, so the view gets the cursors in the order they were computed.
     */
    public synchronized Object getMetadata() {
        if (metadata == null) {
            metadata = computeMetadata();
        }
        return metadata;
    }

    public Object getFoldersData() {
        if (foldersData == null) {
            foldersData = computeFoldersData();
        }
        return foldersData;
    }

    public Object getDeviceData() {
        if (deviceData == null) {
            deviceData = computeDeviceData();
        }
        return deviceData;
    }

    protected synchronized void invalidateMetadata() {
        metadata = null;
    }
    protected void invalidateFoldersData() {
        foldersData = null;
    }
    protected void invalidateDeviceData() {
        deviceData = null;
    }

    /**
     * Subclass hooks: the compute methods build the opaque data objects the view's update methods
     * receive, and getMetadataMediaSetView() gives the ordered item ids that selectAllItems() and
     * the previewer walk.
     */
    protected abstract MediaSetView getMetadataMediaSetView();
    public abstract Object computeMetadata();
    public abstract Object computeFoldersData();
    public abstract Object computeDeviceData();

    /**
     * Drives titles and navigation: zero devices makes the root a folder listing and lets
     * filterFromRootFolder() open the magic folder, and exactly one device stops backPressed() at
     * that device's root.
     */
    protected abstract int countDevices();

    protected void setMetadataActive(boolean active) {
        view.setMetadataActive(active);
    }
    protected void setFoldersActive(boolean active) {
        view.setFoldersActive(active);
    }
    protected void setDeviceActive(boolean active) {
        view.setDeviceActive(active);
        // Only activation refreshes device data at once; other pane switches wait for the reloads
        // that end reloadAll().
        if (active) {
            refreshDeviceDataView();
        }
    }

    /**
     * Called after each selection change; the boolean result is not used here.
     */
    protected abstract boolean updateActionBarActions();

    public abstract void updateActionBarTitle();

    public abstract ThumbnailView createThumbnailView();
    public abstract FolderView createFolderView();
    public abstract DeviceView createDeviceView();

    protected void saveItems(Vector<Long> ids) {
        Screen screen = (Screen)view.getContainerUiScreen();
        // select the folder automatically unless the source forces
        // the selection of the download location
        saveItemsHandler.saveItems(ids, (!sourcePlugin.getForceSelectionOfDownloadLocation()), screen);
    }

    protected void addToLabelsSelected() {
        if (getSelectedItemsCount() > 0) {
            // The selection is copied so the label picker keeps its own list regardless of later
            // selection changes.
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());
            addToLabelHandler.handlePromptLabelPickerForItems(selectedItemsIds, (Screen)view.getContainerUiScreen());
        }
    }
    
    protected void removeFromLabelsSelected() {
        // Removal needs an active label filter, since the items are removed from that label.
        if (getSelectedItemsCount() > 0 && isFilteredByLabel()) {
            Vector<Long> selectedItemsIds = new Vector<Long>();
            selectedItemsIds.addAll(getSelectedItemsIds());
            removeFromLabelHandler.handleRemoveItemsFromLabel(selectedItemsIds, getLabelFilter(),
                    (Screen)view.getContainerUiScreen());
        }
    }

    /**
     * Tells whether the label feature is supported by this source
     */

    public abstract boolean supportsLabelFilter();

    public abstract boolean supportsFolderFilter();

    public abstract boolean supportsSearchFilter();

    public abstract int getMetadataSize();

    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        return addToLabelHandler;
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    protected ShareDialogOption[] shareItemsDropdown(Collection<Long> ids,
            boolean hasCopyrightedItems) {
        Screen screen = (Screen)view.getContainerUiScreen();
        // The ids are copied into a new Vector for the dialog controller, which here only supplies
        // the dropdown options.
        Vector<Long> items = new Vector<Long>();
        items.addAll(ids);
        OpenItemDialogController dc = new ShareDialogController(items, sourcePlugin, screen, controller,
                hasCopyrightedItems);
        
        return dc.getDropdownShareOptions();
    }
    
    private Tuple getTupleForItemId(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
    }
    
    private boolean isCopyrighted(Tuple item) {
        return MediaMetadataUtils.isCopyrighted(item);
    }

    /**
     *  This function tells if the item is local or cloud only.
     *  The value can be:
     *      FALSE if the server is full: the item is only local
     *      TRUE if item is cloud only
     *      FALSE if item is local only
     *      null otherwise
     */
    private Boolean whereIs(Tuple item) {
        Boolean result = null;

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "whereIs " + (item != null ? item.getKey() : null));
        }

        if (item == null) {
            Log.debug(TAG_LOG, "The item is null");
        } else {

            int mediaSyncStatusCol = item.getColIndexOrThrow("sync_status");
            int uploadContentStatusCol = item.getColIndexOrThrow("upload_content_status");

            // A defined sync status of 2 decides FALSE before any upload status is looked at.
            if (!item.isUndefined(mediaSyncStatusCol)
                 && item.getLongField(mediaSyncStatusCol) == 2L) {

                Log.debug(TAG_LOG, "Server full, the item can only be local");
                result = Boolean.FALSE;
            } else {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item has upload content status = "
                            + item.getLongFieldOrNullIfUndefined(uploadContentStatusCol));
                }

                // Upload content status 0 gives FALSE and any other defined value except 2 gives
                // null; status 2 or an undefined status goes on to the path check.
                if (!item.isUndefined(uploadContentStatusCol)) {
                    if (item.getLongField(uploadContentStatusCol) == 0L) {

                        return Boolean.FALSE;
                    } else if (item.getLongField(uploadContentStatusCol) != 2L) {

                        return result;
                    }
                }

                // The item is remote only if it is uploaded and it has no
                // local path (the path is empty or it is a http path)
                int itemPathIdx = item.getColIndexOrThrow("item_path");
                String itemPath = item.getStringFieldOrNullIfUndefined(itemPathIdx);

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item has path = " + itemPath);
                }

                // Check if it is cloud only
                if (StringUtil.isNullOrEmpty(itemPath) == true || itemPath.startsWith("http") == true) {
                    // Example: status 2 with an empty path or one starting with "http" gives TRUE;
                    // status 2 with a local file path leaves null.
                    result = Boolean.TRUE;
                }
            }
        }
        return result;
    }

    protected boolean isCloudOnly(Tuple item) {
        // whereIs() returns only the Boolean constants or null, so the reference comparison is
        // exact; an unknown location makes both isCloudOnly() and isLocalOnly() false.
        return whereIs(item) == Boolean.TRUE;
    }

    protected boolean isLocalOnly(Tuple item) {
        return whereIs(item) == Boolean.FALSE;
    }

    /**
     * Snapshot of a folder's ancestry as id to parent id pairs, taken when a folder filter is set,
     * so a parent can still be found after the folder itself has been removed from the folders
     * table.
     */
    private class FolderTree {

        Map<Long, Long> map = new HashMap<Long, Long>();

        public FolderTree(Folder folder) {
            // Climbs parents until retrieveFolder() returns null; a null start folder leaves the
            // map empty.
            while (folder != null) {
                long folderId = folder.getId();
                long parentId = folder.getParentId();
                map.put(folderId, parentId);
                folder = getFolders().retrieveFolder(parentId);
            }
        }

        public Folder getFirstAvailableParent(long folderId) {
            Folder parent = null;
            // Follows recorded parent links and returns the first ancestor that still exists,
            // mapping -1 to the root folder. Example: pairs 30 to 20, 20 to 10 and 10 to -1 with
            // folder 20 deleted: from 30 the walk skips 20 and returns 10. An id not in the map
            // gives null.
            while (map.containsKey(folderId)) {
                folderId = map.get(folderId);
                if (folderId == -1) {
                    parent = Folders.createOrRetrieveFolderRoot();
                } else {
                    parent = getFolders().retrieveFolder(folderId);
                }
                if (parent != null) {
                    return parent;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }

    public boolean isMarksLayerOverThumbnailsEnabled() {
        return marksLayerOverThumbnailsEnabled;
    }

    public void setMarksLayerOverThumbnailsEnabled(boolean marksLayerOverThumbnailsEnabled) {
        this.marksLayerOverThumbnailsEnabled = marksLayerOverThumbnailsEnabled;
    }

    /////// filtering methods

    public void filter(String filterBySearch) {
        // Setting the text that is already set does nothing; any other change reloads all panes.
        if (!StringUtil.areEqualOrBothNull(this.filterBySearch, filterBySearch)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "setting search filter to " + filterBySearch);
            }

            this.filterBySearch = filterBySearch;
            reloadAll();
        }
    }

    public void filter(Label label) {
        // Unlike the search filter, setting a label always reloads, even when it is the same
        // label.
        this.filterByLabel = label;
        reloadAll();
    }

    public void filter(Folder folder) {
        this.filterByFolder = folder;
        // A new tree is built each time so a later deletion of this folder can be resolved to a
        // parent.
        this.filterByFolderTree = new FolderTree(folder);
        reloadAll();
    }

    public void filter(Device device) {
        this.filterByDevice=device;
        // Choosing a device also resets the folder filter and tree to the root, which reloadAll()
        // shows as that device's folders and items.
        this.filterByFolder=Folders.createOrRetrieveFolderRoot();
        this.filterByFolderTree = new FolderTree(Folders.createOrRetrieveFolderRoot());
        reloadAll();
    }

    public void filterFromMagicFolder() {
        Folder magicFolder = getFolders().retrieveMagicFolder();
        filter(magicFolder);
    }

    public boolean addUploadButton() {
        // The search text is not considered: the upload button is allowed with only a search
        // filter or none at all.
        return filterByDevice==null &&
                filterByFolder==null &&
                filterByLabel==null;
    }
    public void filterFromRootFolder() {
        // The device is cleared first; with no devices and a magic folder present, that folder
        // opens instead of the root.
        this.filterByDevice = null;
        if (countDevices()==0 &&
          getFolders().retrieveMagicFolder() != null) {
            filterFromMagicFolder();
        } else {
            filter(Folders.createOrRetrieveFolderRoot());
        }
    }

    public boolean isFilteredByRootFolder() {
        // Root listing means the root folder with no device chosen.
        return (filterByDevice == null &&
                Folders.createOrRetrieveFolderRoot().equals(filterByFolder));
    }

    public void cancelFilter() {
        // The flags are read before the fields are cleared because each isFilteredBy method reads
        // them; with no filter set nothing reloads.
        boolean reloadNeeded = isFilteredByFolder() ||
                isFilteredByLabel() ||
                isFilteredBySearch() ||
                isFilteredByDevice();
        this.filterByDevice = null;
        this.filterBySearch = null;
        this.filterByLabel = null;
        this.filterByFolder = null;
        this.filterByFolderTree = null;
        if (reloadNeeded) {
            reloadAll();
        }
    }

    public void cancelFilterBySearch() {
        boolean reloadData = isFilteredBySearch();
        this.filterBySearch = null;
        if (reloadData) {
            reloadAll();
        }
    }

    public void cancelFilterByLabel() {
        boolean reloadData = isFilteredByLabel();
        this.filterByLabel = null;
        if (reloadData) {
            reloadAll();
        }
    }

    public void cancelFilterByFolder() {
        boolean reloadData = isFilteredByFolder();
        this.filterByFolder = null;
        // The tree is reset to the root's own ancestry rather than to null.
        this.filterByFolderTree = new FolderTree(Folders.createOrRetrieveFolderRoot());
        if (reloadData) {
            reloadAll();
        }
    }

    public boolean isFiltered() {
        // A root folder filter alone does not count, because isFilteredByFolder() excludes it.
        return isFilteredByLabel() ||
                isFilteredByFolder() ||
                isFilteredByDevice() ||
                isFilteredBySearch();
    }

    public boolean isFilteredByLabel() {
        return getLabelFilter()!=null;
    }

    public Label getLabelFilter() {
        return this.filterByLabel;
    }

    public boolean isFilteredByFolder() {
        // The root check uses reference inequality, so it depends on createOrRetrieveFolderRoot()
        // returning the same instance; other root checks here use equals().
        return getFolderFilter() != null && getFolderFilter()!= Folders.createOrRetrieveFolderRoot();
    }

    public boolean isFilteredByDevice() {
        return getDeviceFilter()!=null;
    }

    public Folder getFolderFilter() {
        return this.filterByFolder;
    }

    public Device getDeviceFilter() {
        return this.filterByDevice;
    }

    public boolean isFilteredBySearch() {
        // An empty search string does not count as a search filter.
        return StringUtil.isNotNullNorEmpty(getSearchFilter());
    }

    public String getSearchFilter() {
        return this.filterBySearch;
    }

    public void printDebugInfo() {
        // Writes all five filter fields in one debug entry, one per line.
        StringBuffer debugInfo = new StringBuffer();
        debugInfo.append(("searchlabel "+filterByLabel)).append("\n");
        debugInfo.append(("searchfilter "+filterBySearch)).append("\n");
        debugInfo.append(("devicefilter "+filterByDevice)).append("\n");
        debugInfo.append(("folderfilter "+filterByFolder)).append("\n");
        debugInfo.append(("foldertree "+filterByFolderTree)).append("\n");
        Log.debug(TAG_LOG, debugInfo.toString());
    }

    /**
     * Every table event, whatever it carries, only wakes the daemon thread; the reload finally run
     * re-reads the data, so the event contents are not needed.
     */
    private static class BasicTableEventListener  implements TableEventListener {

        private ChangesDaemonThread changesDaemonThread;

        public BasicTableEventListener(Runnable changeNotification) {
            // The thread starts at construction and keeps running until onDestroy() is called.
            changesDaemonThread = new ChangesDaemonThread(changeNotification);
            changesDaemonThread.start();
        }

        public void itemAdded(Tuple item) {
            changeReceived();
        }

        public void itemUpdated(Tuple item) {
            changeReceived();
        }

        public void itemRemoved(Long id) {
            changeReceived();
        }

        public void tableReset() {
            changeReceived();
        }

        private void changeReceived() {
            // Events arriving after onDestroy() find the thread null and are dropped.
            if (changesDaemonThread != null) {
                changesDaemonThread.notifyLocalChange();
            }
        }

        public void onDestroy() {
            // cancel() sets the flag before interrupt() wakes a waiting or sleeping thread, so the
            // loop sees it and ends.
            changesDaemonThread.cancel();
            changesDaemonThread.interrupt();
            changesDaemonThread = null;
        }
    }

    /**
     * This thread is launched to allow a delay of some time to handle
     * multiple changes, to avoid refreshing the gridview when many changes
     * arrive one after another (for example during initial data downloading)
     */
    private static class ChangesDaemonThread extends Thread {

        /**
         * Quiet time in milliseconds between the first change of a burst and the single
         * notification run for it.
         */
        private final static long NOTIFICATION_DELAY = 1000;
        /**
         * volatile so the flag set by cancel() on another thread is seen by the loop.
         */
        private volatile boolean cancelled = false;
        /**
         * Guards both wait and notify and the notification run itself.
         */
        private final Object lock = new Object();
        private Runnable notification;

        public ChangesDaemonThread(Runnable notification) {
            setDaemon(true);
            this.notification = notification;
        }

        public void run() {
            boolean pendingChanges = false;
            while(!cancelled) {
                try {
                    synchronized (lock) {
                        // Each pass waits for a change, sleeps outside the lock, then runs the
                        // notification at the start of the next pass. Changes during the sleep
                        // find no waiter and are covered by that run; changes during the run block
                        // on the lock until wait() releases it and start another pass. Example:
                        // changes at 0, 300 and 700 ms give one reload near 1000 ms.
                        if (pendingChanges) {
                            notification.run();
                        }
                        lock.wait();
                        pendingChanges = true;
                    }
                    Thread.sleep(NOTIFICATION_DELAY);
                } catch(InterruptedException ie) {
                    // Interrupted when the listener is destroyed
                    // Just ignore
                } catch(Throwable t) {
                    // Any other failure from the notification is logged and the loop goes on, so
                    // one failed reload does not stop later ones.
                    Log.error(TAG_LOG, "Exception, while handling pending changes", t);
                }
            }
        }

        public void notifyLocalChange() {
            synchronized (lock) {
                lock.notify();
            }
        }

        public void cancel() {
            cancelled = true;
        }

    }
}
