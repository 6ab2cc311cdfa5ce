/*
 * Android layer of the full source view controller, shared by subclasses that supply the rest. It
 * builds cursors for media items, devices and folders through ordered views, each closed once its
 * query returns, and turns view clicks into menu refreshes. Multi-select runs as an
 * ActionBarSherlock action mode: MultiselectCallback stores the menu and mode in this controller,
 * and updateActionBarActions and updateActionBarTitle then read them. Controllers that are also
 * SelectiveUploadViewController skip the action mode and route selection state and title to
 * AndroidSelectiveUploadScreen instead.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.widget.Adapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteDialogController;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.VectorMediaSetView;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.DeviceView;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Android specific source view controller.
 * The source can be for example pictures, videos, or audios.
 * This class provides the basic functionalities that are common to all Android FullSourceViewController that 
 * needs to be sub classed and finished of non generic functionalities.
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {

    /**
     * Tag passed to every Log call in this controller.
     */
    private static final String TAG_LOG  = AndroidFullSourceViewController.class.getSimpleName();

    /**
     * Share item of the multi-select menu, looked up when the action mode is created; its submenu
     * is cleared and refilled each time the item is touched.
     */
    protected MenuItem shareMenu;

    /**
     * The menu reference - must be assigned when the menu is created
     */
    protected Menu menu;
    
    protected Menu getMenu() {
        return menu;
    }

    /**
     * Called by MultiselectCallback.onCreateActionMode, so the menu field is set only once an
     * action mode has been created through it.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Current action mode, or null when none is open; set on creation and cleared in
     * onDestroyActionMode. updateActionBarTitle uses it to choose between the mode title and the
     * action bar title.
     */
    protected ActionMode mode = null;

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    /**
     * Read by finishCurrentActionMode and by subclasses through the base type.
     */
    @Override
    public ActionMode getActionMode() {
        return mode;
    }
    
    /** Options for the share via items menu */
    protected ShareDialogOption[] shareOptions = null;
    
    /**
     * Constructor.
     *
     * @param view the full source view
     * @param controller the global controller
     */
    public AndroidFullSourceViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }
    
    /**
     * For a selective upload controller not yet in multi-select, a plain tap takes the long-click
     * path; in every other case the base handling applies.
     */
    @Override
    public void onThumbnailClicked(ThumbnailView tv) {
        if (this instanceof SelectiveUploadViewController && !isMultiSelectEnabled()) {
            onThumbnailLongClicked(tv);
        } else {
            super.onThumbnailClicked(tv);
        }
    }
    /**
     * After the base class applies the folder, the options menu is invalidated so it is rebuilt
     * for the new folder.
     */
    @Override
    public void onFolderClicked(FolderView fv) {
        super.onFolderClicked(fv);
        // invalidate menus - there is different edge case based on the folder selected
        ((AndroidFullSourceView) view).getSherlockActivity().supportInvalidateOptionsMenu();
    }
    
    /**
     * Same menu invalidation as onFolderClicked, after the base class applies the device.
     */
    @Override
    public void onDeviceClicked(DeviceView dv) {
        super.onDeviceClicked(dv);
        // invalidate menus - there is different edge case based on the folder selected
        ((AndroidFullSourceView) view).getSherlockActivity().supportInvalidateOptionsMenu();
    }

    /**
     * @see FullSourceViewController#computeMetadata()
     */
    public Object computeMetadata() {
        // Only the id is queried; the projection map renames it to _id, the column name that
        // Android cursor adapters look up.
        String[] dataProjection = {"_id"};
        Map<String,String> projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "id AS _id");
        // A fresh ordered view per call; the finally block closes it on both the success and the
        // IOException path.
        MediaOrderedView mediaOrderedView = createMediaOrderedView();
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Computing metadata with label filter "
                                + (getLabelFilter() == null ? " null " : getLabelFilter().getName())
                                + ", folder filter "
                                + (getFolderFilter() == null ? " null " : getFolderFilter().getName())
                                + ", search filter "
                                + (getSearchFilter() == null ? " null " : getSearchFilter()));
            }
            // The label, folder and search filters are all applied in one query; null is passed
            // for the third argument.
            Cursor cursor = (Cursor) mediaOrderedView.getRawItems(dataProjection, projectionMap, null,
                    getLabelFilter(), getFolderFilter(), getSearchFilter());
            // The query runs now, on the reloading thread: the UI thread and getMetadataSize then
            // only read the filled cursor, and never fill it at the same time.
            cursor.getCount();
            return cursor;
        } catch (IOException ex) {
            // Only IOException is caught: it is logged and the method returns null, while other
            // exceptions propagate after the finally block runs.
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                mediaOrderedView.close();
            } catch (Exception ex) {
                // Ignoring exception on close
            }
        }
        return null;
    }

    /**
     * @see FullSourceViewController#backPressed()
     */
    public boolean backPressed() {

        // The menu refresh and clearing of the search bar happen only when the base class handled
        // the back press and returned true.
        boolean retVal = super.backPressed();

        if (retVal) {

            AndroidFullSourceView v = (AndroidFullSourceView)view;
            
            v.getSherlockActivity().supportInvalidateOptionsMenu();
            v.setSearchBarText("");
        }

        return retVal;
    }
    
    /**
     * Returns a cursor over the known devices, or null on failure.
     */
    public Object computeDeviceData() {
        // Devices come from the folders plugin; the cursor is taken from the CursorQueryResult and
        // returned, or null after logging an IOException.
        FoldersOrderedView foldersOrderedView = getFoldersPlugin().createFoldersOrderedView();
        try {
            CursorQueryResult qr = (CursorQueryResult) foldersOrderedView.getDevices();
            Cursor cursor = qr.getCursor();
            return cursor;
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                foldersOrderedView.close();
            } catch (Exception ex) {
                // Ignoring exception on close
            }
        }
        return null;
    }
    /**
     * Returns a cursor over the folders matching the current filters, or null on failure.
     */
    public Object computeFoldersData() {
        FoldersOrderedView foldersOrderedView = getFoldersPlugin().createFoldersOrderedView();
        try {
            CursorQueryResult qr;
            
            // The device filter is passed only when the folder filter equals the root folder; with
            // any other folder, or no folder filter, the query uses the folder and search filters
            // alone.
            if (getFolderFilter() != null && getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                qr = (CursorQueryResult) foldersOrderedView.getFolders(getFolderFilter(), getSearchFilter(),
                        getDeviceFilter());
            }
            else {
                qr = (CursorQueryResult) foldersOrderedView.getFolders(getFolderFilter(), getSearchFilter());                
            }
            
            Cursor cursor = qr.getCursor();
            return cursor;
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        } finally {
            try {
                foldersOrderedView.close();
            } catch (Exception ex) {
                // Ignoring exception on close
            }
        }
        return null;
    }
    
    
    /**
     * Get the size of the list connected to the view
     */
    public int getMetadataSize() {
        // Any exception, including a null metadata object failing on getCount, is logged and
        // leaves the size at 0, so callers always get a number.
        int size = 0;
        try {
            Cursor dataCursor = (Cursor)getMetadata();
            size = dataCursor.getCount();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception in computing data size", ex);
        }
        return size;
    }

    /**
     * Get a MediaSetView connected to the same resource shown by this controller.
     */
    protected MediaSetView getMetadataMediaSetView() {
        // Wraps the view's current adapter, so the media set follows whatever rows the view is
        // showing.
        Adapter dataAdapter = ((AndroidFullSourceView)view).getMetadataAdapter();
        MediaSetView mediaSetView = new AdapterMediaSetView(dataAdapter);
        return mediaSetView;
    }
    
    /**
     * @see FullSourceViewController#getLabelPickerResultReceiver()
     */
    public LabelPickerResultReceiver getLabelPickerResultReceiver() {
        // Wraps the base receiver: selecting or creating a label first finishes the action mode,
        // while cancelling delegates without finishing it, so the selection stays open. Each
        // callback checks for a null base receiver.
        final LabelPickerResultReceiver receiver = super.getLabelPickerResultReceiver();
        return new LabelPickerResultReceiver() {

                public void labelPickerResultLabelSelected(Label label, Screen screen) {
                    finishCurrentActionMode();
                    if (receiver != null) {
                        receiver.labelPickerResultLabelSelected(label, screen);
                    }
                }

                public void labelPickerResultCreateNewLabel(String labelName, Screen screen) {
                    finishCurrentActionMode();
                    if (receiver != null) {
                        receiver.labelPickerResultCreateNewLabel(labelName, screen);
                    }
                }

                public void labelPickerResultCancelled() {
                    if (receiver != null) {
                        receiver.labelPickerResultCancelled();
                    }
                }
            };
    }

    /**
     * No-op when no action mode is open.
     */
    private void finishCurrentActionMode() {
        ActionMode mode = getActionMode();
        if (mode != null) {
            mode.finish();
        }
    }
    
    /**
     * called when entering in the full source view with no 
     * filters.
     * We override this method to avoid displaying
     * the device folder if no more than one device is present
     */
    public void filterFromRootFolder() {

        // With exactly one device row the device level is skipped and the view filters on that
        // device directly, for example one row named X leads to filter(new Device(X)); with zero
        // or two or more rows the base behaviour applies.
        Cursor c = (Cursor) getDeviceData();
        if (c.getCount() == 1) {

            Log.debug(TAG_LOG, "It seems there is a single device, filtering for that device");

            try {

                // do not show the device folder if there is only one device
                // and set filter to it

                c.moveToFirst();
                // getColumnIndexOrThrow throws when the cursor has no device_name column; that
                // lands in the catch below, which falls back to the base method.
                String name = c.getString(c.getColumnIndexOrThrow("device_name"));

                Log.debug(TAG_LOG, "device has name " + name);

                filter(new Device(name));

            } catch (Exception e) {
                Log.error(TAG_LOG, "exception trying to filter from root folder with single device , cursor is "
                        + c.toString() + " trying super.filterfroomrootfolder as fallback", e);
                // in case there are some problems with loading directly from cursor.
                super.filterFromRootFolder();
            }

        } else {

            super.filterFromRootFolder();

        }

    }

    @Override
    protected int countDevices() {
        // Device count is the row count of the device cursor.
        Cursor c = (Cursor) getDeviceData();        
        int count = c.getCount();
        return count;
    }
    
    
    /**
     * update the actions that can be performed on the current FullSourceView
     */  
    @Override
    protected boolean updateActionBarActions() {

        // Returns true only when multi-select is on and this is not a selective upload controller;
        // each menu item is looked up by id and skipped when the current menu does not contain it.
        if (isMultiSelectEnabled() && ! (this instanceof SelectiveUploadViewController)) {

            // Download, delete and the label actions are shown only while at least one item is
            // selected.
            boolean itemsSelected = selectedItems.size() > 0 ? true : false ;

            MenuItem downloadOption = menu.findItem(R.id.menuid_multiselect_fullsource_download);
            if(downloadOption!= null){
                downloadOption.setTitle(getSaveMenuItemTitle());
                downloadOption.setVisible(itemsSelected);
            }
            
            MenuItem deleteOption = menu.findItem(R.id.menuid_multiselect_delete);
            if(deleteOption!=null){
                deleteOption.setVisible(itemsSelected);
            }
            
            MenuItem addToLabelOption = menu.findItem(R.id.menuid_multiselect_addtolabel);
            if(addToLabelOption!=null){
                addToLabelOption.setTitle(getAddToLabelMenuItemTitle());
                // Add-to-label and remove-from-label have opposite conditions on the label filter,
                // so at most one shows: with three items selected under a label filter, only
                // remove is visible.
                addToLabelOption.setVisible(itemsSelected && !isFilteredByLabel());
            }

            MenuItem removeFromLabelOption = menu.findItem(R.id.menuid_multiselect_removefromlabel);
            if(removeFromLabelOption!=null){
                removeFromLabelOption.setTitle(getRemoveFromLabelMenuItemTitle());
                // visible only if filtered by label
                removeFromLabelOption.setVisible(itemsSelected && isFilteredByLabel());
            }
            
            return true;

        } else {
            
            // Selective upload controllers in multi-select let their screen update its own
            // actions; this branch returns false whether or not that happens.
            if(isMultiSelectEnabled()){
                
                ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).updateActionBarActions();
                
            }
            
            return false;

        }
    }    

    @Override
    public void updateActionBarTitle() {

        // The title is computed once on the calling thread and posted to the UI thread, where mode
        // is read at run time: an open action mode gets the title, otherwise the action bar does,
        // and a null title changes neither.
        final SherlockFragmentActivity sfa = ((AndroidFullSourceView) view).getSherlockActivity(); 
        
        // Without an activity there is no action bar to update, so the call only logs and returns.
        if (sfa == null) {
            Log.info(TAG_LOG, "No SherlockFragmentActivity: updateActionBarTitle aborted");
        } else {
            final ActionBar bar = sfa.getSupportActionBar();
            final String title = computeActionBarTitle(multiSelectEnabled);
            
            if (this instanceof SelectiveUploadViewController) {
                ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).updateActionBarTitle(title);
            }
            else { 
                view.runOnUIThread(new Runnable() {
                    public void run() {
                        if (title != null) { 
                            if (mode != null) {
                                mode.setTitle(title);
                            } else {
                                bar.setTitle(title);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Action mode callback for multi-select outside selective upload: it inflates the multi-select
     * menu into the stored menu, rebuilds the share submenu on demand, routes item clicks, and
     * resets multi-select when the mode ends.
     */
    private class MultiselectCallback extends BusNotifiedActionModeCallback { 
        
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            
            // The menu and mode are stored in the controller before inflation, so
            // updateActionBarActions and updateActionBarTitle work on this action mode's menu.
            AndroidFullSourceViewController.this.setMenu(menu);
            AndroidFullSourceViewController.this.setActionMode(mode);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);

            shareMenu = menu.findItem(R.id.menuid_share);
            // the share submenu is filled dynamically when the user touches the item
            
            mode.setTitle(computeActionBarTitle(multiSelectEnabled));
            
            // The parent callback runs after the menu is inflated and titled.
            super.onCreateActionMode(mode, menu);
            
            return true;
        }
        
        /**
         * Returns true only when the menu was changed here, which tells the action mode whether it
         * must redraw.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            
            boolean wasActionModeUpdated = false;
            
            // search is disabled as it does not work in multi selection mode
            if (!(this instanceof SelectiveUploadViewController)) {
                if (menu.findItem(R.id.menuid_mainscreen_search) != null) {
                    menu.findItem(R.id.menuid_mainscreen_search).collapseActionView();
                    wasActionModeUpdated = true;
                }

                // disable select all and select none as they can raise concurrency exception in the update as
                // they modify the underlying data (the hashmap selected items) while iterating it
                if (menu.findItem(R.id.menuid_multiselect_selectall) != null
                        && menu.findItem(R.id.menuid_multiselect_selectnone) != null) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    wasActionModeUpdated = true;
                }
            }
            
            return wasActionModeUpdated;
        }
        
        /**
         * Offline, play goes on, delete goes on only if every selected item is local only, and any
         * other item shows the no-connection message, finishes the mode and returns false. For
         * example, deleting three items offline stops at the first one that is not local only.
         */
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            
            // menu items deactivated as no connection available for all those who refers to it
            if (!PlatformFactory.createNetworkStatus().isConnected()) {
                switch (item.getItemId()) {
                    case R.id.menuid_multiselect_play:
                        // local playing precedes the next controls
                        break;
                    case R.id.menuid_multiselect_delete:
                        // deleting is allowed offline only if all the selected items are local only
                        for (Long selectedItemId : getSelectedItemsIds()) {
                            // Each selected id is resolved to its row in the data table before the
                            // local-only check.
                            Tuple selectedItem = MediaMetadataUtils.retrieveItemTuple(selectedItemId, getDataTable());
                            if (!isLocalOnly(selectedItem)) {
                                Screen screen = (Screen)view.getContainerUiScreen();
                                displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                                mode.finish();
                                return false;
                            }   
                        }
                        break;
                    default:
                        Screen screen = (Screen)view.getContainerUiScreen();
                        displayManager.showMessage(screen, localization.getLanguage("no_connection_toast"));
                        mode.finish();
                        return false;
                }
            }

            // check share options (facebook, youtube, whatever else will come)
            // this switch detects share menu items, then no code for share is placed beyond here
            switch(item.getItemId()) {
                // A share service item looks up its option in shareOptions, built at the last
                // touch of the share item; an unknown id is ignored, yet the click still counts as
                // handled.
                case R.id.menuid_share_via_email:
                case R.id.menuid_share_via_mms:
                case R.id.menuid_sent_to_facebook:
                case R.id.menuid_sent_to_youtube:
                case R.id.menuid_sent_to_flickr:
                case R.id.menuid_sent_to_picasa:
                case R.id.menuid_sent_to_twitter: {
                    ShareDialogOption shareOption = ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, item.getItemId());
                    if (shareOption != null) {
                        shareOption.onClick();
                    }
                    return true;
                }
                case R.id.menuid_share:
                    // share is a stateful menu item that is rebuild everytime to take into account all possible service options
                    shareMenu = menu.findItem(R.id.menuid_share);
                    shareMenu.getSubMenu().clear();

                    // fill option list
                    shareOptions = shareItemsDropdown(getSelectedItemsIds(), getSelectedCopyrightedItemsCount() > 0);

                    // fill dropdown
                    for (ShareDialogOption shareOption : shareOptions) {
                        int subMenuId = ShareSubmenuHelper.getMenuId(shareOption.getService());
                        shareMenu.getSubMenu().addSubMenu(0, subMenuId, 0, shareOption.getDescription());
                    }

                    return true;
                    
            }

            switch (item.getItemId()) {

                // An empty selection returns true and keeps the mode open; otherwise the previewer
                // opens at the first selected id over the copied set, and the mode finishes.
                case R.id.menuid_multiselect_play:
                   
                    // NOTE: we need to use a copy of the vector here, since
                    // the original one could change during the playback
                    // of the previewer
                    Vector<Long> selectedItemsShallowCopy = new Vector<Long>(selectedItems);
                    if (selectedItemsShallowCopy.isEmpty()) {
                        return true;
                    }
                    MediaSetView mediaSet = new VectorMediaSetView(selectedItemsShallowCopy);
                    Previewer previewer = new Previewer(sourcePlugin, controller);
                    previewer.open(selectedItemsShallowCopy.elementAt(0), mediaSet, getLabelFilter());
                    mode.finish();
                    return true;
                // The mode is not finished here: the receiver from getLabelPickerResultReceiver
                // finishes it when a label is selected or created, and keeps it open on cancel.
                case R.id.menuid_multiselect_addtolabel:
                    
                    addToLabelsSelected();
                    return true;
                    
                case R.id.menuid_multiselect_removefromlabel:
                    
                    removeFromLabelsSelected();
                    mode.finish();
                    return true;
                    
                // Items that are already local are dropped before saving: with five selected and
                // two local, three are saved and the mode finishes; with all five local, only a
                // message appears and the mode stays open.
                case R.id.menuid_multiselect_fullsource_download:

                    if (getSelectedItemsCount() > 0) {
                        Vector<Long> allSelectedItems = new Vector<Long>();
                        allSelectedItems.addAll(getSelectedItemsIds());
                        // filter out only server items, as downloading local items is a no operation
                        Vector<Long> localItems = localItems(allSelectedItems);
                        if (localItems.size() == getSelectedItemsCount()) { // no item left to download, no action is required
                            displayManager.showMessage(controller.getMainScreenController().getMainScreen(), localization.getLanguage("option_download_selected_with_no_could_item"));
                        } else {
                            if (localItems.size() > 0) {
                                allSelectedItems.removeAll(localItems);
                            }
                            saveItems(allSelectedItems);
                            mode.finish();
                        }
                    } else {
                        displayManager.showMessage(controller.getMainScreenController().getMainScreen(), localization.getLanguage("option_download_selected_with_no_item"));
                    }
                        
                    return true; 
                // The runnable given to promptItemDeletion finishes the mode on the UI thread and
                // sends a configuration change message of type 4 for this source on the bus; with
                // no selection nothing happens, yet the click still counts as handled.
                case R.id.menuid_multiselect_delete:
                    
                    if (getSelectedItemsCount() > 0) {
                        Vector<Long> allSelectedItems = new Vector<Long>();
                        allSelectedItems.addAll(getSelectedItemsIds());
                        DeleteDialogController dc = new DeleteDialogController(
                                allSelectedItems, sourcePlugin, controller.getMainScreenController().getMainScreen(), controller);
                        dc.promptItemDeletion(new Runnable() {
                            public void run() {
                                view.runOnUIThread(new Runnable() {
                                    public void run() {
                                        mode.finish();
                                    }
                                });
                                Configuration.ConfigurationChangeMessage msg = controller.getConfiguration().new ConfigurationChangeMessage();
                                msg.setType(4);
                                msg.setSource(sourcePlugin);
                                BusService.sendMessage(msg);
                            }
                        });
                    }
                    return true;
                    
                // Unhandled ids close the mode and report the click as not handled.
                default:
                    // if we land here, it means the menu item clicked is not handled.
                    mode.finish();
                    return false;
            }
             
        }
        
        /**
         * mode is cleared before updateActionBarTitle, so the posted title goes to the action bar
         * and not to the mode being destroyed.
         */
        public void onDestroyActionMode(ActionMode mode) {
            
            AndroidFullSourceViewController.this.setActionMode(null);
        
            setMultiSelectEnabled(false);
            
            updateActionBarTitle();
            
            super.onDestroyActionMode(mode);
        }
    }
       
    @Override
    protected void enterMultiSelectMode() {
        // The base class runs first. Other controllers then start an action mode only when their
        // container is a BasicFragmentActivity; selective upload controllers switch their screen
        // into multi-select instead.
        super.enterMultiSelectMode();

        if ( ! (this instanceof SelectiveUploadViewController)) {
            
            if (Log.isLoggable(Log.DEBUG)) { 
                Log.debug(TAG_LOG, "entering multi select mode for class " + 
                        view.getClass().getSimpleName() + " it is contained into " + 
                        view.getContainerUiScreen().getClass().getSimpleName());
            }
    
            if (view.getContainerUiScreen() instanceof BasicFragmentActivity) {
                BasicFragmentActivity v = (BasicFragmentActivity) view.getContainerUiScreen();
                v.startActionMode(new MultiselectCallback());
            }
        } else {
            Log.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).enableMultiselectMode(true);
        }
    }
        
    @Override
    protected void exitMultiSelectMode() {
        // Selective upload controllers only switch their screen out of multi-select and skip the
        // base method; all other controllers use the base behaviour.
        if ( (this instanceof SelectiveUploadViewController)) {
            
            ((AndroidSelectiveUploadScreen) view.getContainerUiScreen()).enableMultiselectMode(false);
            
        }
        else {
            super.exitMultiSelectMode();
        }
    }
        
    /**
     * Label and save titles are localized per source through the plugin tag, and
     * updateActionBarActions sets them each time it runs.
     */
    protected String getAddToLabelMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnAddToLabel", sourcePlugin.getTag());
    }  
    
    protected String getRemoveFromLabelMenuItemTitle() {
        return localization.getLanguageWithSource("multiselect_btnRemoveFromLabel", sourcePlugin.getTag());
    } 
    
    protected String getSaveMenuItemTitle() { 
        return localization.getLanguageWithSource("multiselect_btnSave", sourcePlugin.getTag());
    }
    
    /**
     * Returns null when there is no positive limit, when the item size is undefined, or when the
     * size is within the limit; only a size above the limit yields the localized message, with
     * ${MAX_SIZE} replaced by the limit formatted in MB or GB units.
     */
    protected String getItemNotSelectableErrorMessage(Tuple item, long sourceMaxFileSize) {
        if (sourceMaxFileSize > 0) {
            // The size column is looked up only when a positive limit is set; a row without that
            // column throws here.
            int colIndex = item.getColIndexOrThrow("size");
            Long itemSize = item.getLongFieldOrNullIfUndefined(colIndex);
            if (itemSize != null && itemSize > sourceMaxFileSize) {
                // The item is not selectable because it exceeds its max size
                if (Log.isLoggable(Log.TRACE)) { 
                    Log.trace(TAG_LOG, "The item is not selectable because it exceeds its max size");
                }
        
                String errorMsg = localization.getLanguageWithSource("multiselect_cannot_select_for_size", sourcePlugin.getTag());
                String itemMaxSize = StringUtil.getFormattedSize(sourceMaxFileSize,
                        localization.getLanguage("accountsettings_unitsMB"),
                        localization.getLanguage("accountsettings_unitsGB"));
    
                errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", itemMaxSize);
                return errorMsg;
            }
        }
    
        return null;
    }
    
    /**
     * Cancel the current filter.
     */
    public void cancelFilter() {
        // The search bar text is cleared along with the filter, so the bar matches the unfiltered
        // view.
        super.cancelFilter();
        ((AndroidFullSourceView)view).setSearchBarText("");
    }
        
    /**
     * Delegates unchanged to the base binding.
     */
    @Override
    public void bindThumbnailView(ThumbnailView view, Tuple item) {
       super.bindThumbnailView(view, item);
    }
    
}
