/*
 * Turns the file browser into a multi-select picker for uploading files that no other media source
 * handles. A filter hides files whose extension belongs to another working media source and files
 * already present in the file source's metadata table. Files larger than the source's maximum item
 * size cannot be selected and trigger a message. Each selection change or finished reload
 * refreshes the action-mode menu and title. When ids are requested, selected files missing from
 * the metadata table are imported first, so their tuple keys can be returned.
 */
package com.gallavio.android.controller;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserFilter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Several members of the selective-upload contract are no-ops or return fixed values here: search
 * filtering is not supported, and no items are ever reported as illicit.
 */
public class AndroidFileSelectiveUploadViewController
        extends AndroidFileBrowserViewController
        implements SelectiveUploadViewController {

    private FileSourcePlugin fileSourcePlugin;

    public AndroidFileSelectiveUploadViewController(AndroidFileBrowserView vw, Controller c) {
        super(vw, c);

        // The filter reads fileSourcePlugin only when a file is checked, not here.
        setFilter(new FilesSelectiveUploadFilter());

        // Get a reference to the file source plugin (source id 256)
        fileSourcePlugin = (FileSourcePlugin) c.getSourcePluginManager().getSource(256);

        // Only the container screen's progress bar is hidden; other container types are left as
        // they are.
        hideProgressBar();
    }

    @Override
    public void init() {
        super.init();

        // Multi-select is enabled after the inherited init has run; this assumes the container
        // screen is an AndroidSelectiveUploadScreen.
        enableMultiSelectMode();
    }

    public void selectAllItems() {
        selectAllFiles();
    }

    public void unselectAllItems() {
        unselectAllFiles();
    }

    @Override
    protected boolean isFileSelectable(File file) {
        // An oversized file is refused before the inherited rules are consulted, and the user is
        // told why each time they try.
        if (isFileSizeBiggerThanMaxAllowed(file)) {
            tryingToUploadFileBiggerThanMaxAllowedSize();
            return false;
        } else {
            return super.isFileSelectable(file);
        }
    }

    @Override
    protected void selectedItemsChanged() {
        super.selectedItemsChanged();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected void asyncListViewReloadCompleted() {
        super.asyncListViewReloadCompleted();
        updateActionModes();
        updateActionBarTitle();
    }

    @Override
    protected String computeEmptyViewText() {
        return localization.getLanguage(
                "source_placeholder_selective_upload_text_files_empty");
    }

    private boolean isFileSizeBiggerThanMaxAllowed(File f) {
        // Compares the file length in bytes against the file source's configured maximum item
        // size.
        return (f.length() > fileSourcePlugin.getConfig().getMaxItemSize());
    }

    private void tryingToUploadFileBiggerThanMaxAllowedSize() {
        // The localized text contains a ${MAX_SIZE} placeholder, which is filled with the size
        // from the customization, formatted in MB or GB.
        String message = localization.getLanguageWithSource(
                "multiselect_cannot_select_for_size",
                fileSourcePlugin.getTag());

        String maxFileSizeFormatted =
                StringUtil.getFormattedSize(
                customization.getMaxAllowedFileSizeForItems(),
                localization.getLanguage("accountsettings_unitsMB"),
                localization.getLanguage("accountsettings_unitsGB"));

        message = StringUtil.replaceAll(message, "${MAX_SIZE}", maxFileSizeFormatted);
        displayManager.showMessage(getContainerScreen(), message);
    }

    /**
     * Returns the number of selected files.
     *
     * @return the number of selected files.
     */
    public int getSelectedItemsCount() {
        return getSelectedFiles().size();
    }

    /*
     * Returns if all files are selected.
     *
     * @return if all files are selected.
     */
    public boolean areAllItemsSelected() {
        // Compares all selected files with the number of selectable files, so it is true whenever
        // the two counts match.
        return (getSelectedItemsCount() == getSelectableFilesCount());
    }

    /**
     * Returns the ids of files selected for upload.
     *
     * @return a Vector containing the ids of files selected for upload.
     */
    public Collection<Long> getSelectedItemsIds() {
        // Files that still have no tuple after the import attempt are left out, so the result can
        // be smaller than getSelectedItemsCount.
        Vector<Long> ids = new Vector<Long>();

        Tuple insertedTuple;
        for (File file : getSelectedFiles()) {
            insertedTuple = getTupleForFile(file);
            if (insertedTuple == null) {
                addFileToDigitalLife(file);
                insertedTuple = getTupleForFile(file);
            }
            if (insertedTuple != null) {
                ids.add((Long) insertedTuple.getKey());
            }
        }

        return ids;
    }
    
    /**
     * Builds a handler around the file source's metadata with a digital-life constraint that
     * ignores the bandwidth-saver status and an excluded-items constraint. It tries an import
     * first and calls add-or-update only when the import returns -4.
     */
    private void addFileToDigitalLife(File file) {
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(
                fileSourcePlugin.getMediaMetadata(), fileSourcePlugin,
                new SourceDigitalLifeConstraint(fileSourcePlugin, controller.getConfiguration(), false)
                .setIgnoreBandwidthSaverStatus(true),
                new SourceExcludedItemsConstraint(fileSourcePlugin));
        if (localOperationsHandler.handleImportOperation(file) == -4) {
            localOperationsHandler.handleAddOrUpdateOperation(file);
        }
    }

    /**
     * @return whether the "Filter by search" option is supported
     */
    public boolean supportsSearchFilter() {
        return false;
    }

    /**
     * Called by the controller when the search key is pressed
     * @return true if the event has been consumed, false otherwise
     */
    public boolean onSearchPressed() {
        return false;
    }

    public void cancelFilter() {
    }

    /**
     * @return true if an active search operation is going, false otherwise
     */
    public boolean isFilteredBySearch() {
        return false;
    }

    private class FilesSelectiveUploadFilter implements FileBrowserFilter {

        /**
         * Built lazily on first use and then kept, so sources that start working later are not
         * picked up by this filter instance.
         */
        private Vector<String> excludedExtensions = null;

        /**
         * Returning null removes the file from the browser; otherwise the same file is kept.
         */
        public File filterFile(File file) {
            if (!isSupportedFile(file) || isFileAlreadyImported(file)) {
                return null;
            } else {
                return file;
            }
        }

        /**
         * Returns if the file is supported.
         * In this case, the only supported files by this source are all the ones
         * which are not supported by other media sources.
         *
         * @param f the file to check
         * @return true if the file is supported, false otherwise.
         */
        private boolean isSupportedFile(File f) {
            boolean supportedExtension = false;

            // Examples: "IMG.JPG" gives 4 and the extension "JPG", which is lowercased before the
            // lookup. ".nomedia" gives 1 and is rejected outright. A name without a dot gives 0,
            // so the whole name is looked up.
            int startingPositionForExtension = f.getName().lastIndexOf(".") + 1;

            if (startingPositionForExtension != 1) {
                String fileExtension = f.getName().substring(startingPositionForExtension);
                supportedExtension = isSupportedExtension(fileExtension);
            }

            return supportedExtension;
        }

        private boolean isSupportedExtension(String extension) {
            if (excludedExtensions == null) {
                excludedExtensions = new Vector<String>();

                fillExcludedExtensions();
            }

            // Only the candidate is lowercased; stored extensions are compared exactly as each
            // source reported them.
            return !excludedExtensions.contains(extension.toLowerCase());
        }

        /**
         * Collects, without duplicates, the supported extensions of every working media source
         * other than the file source itself, assuming each such source's sync source is a
         * GallavioMediaSyncSource.
         */
        private void fillExcludedExtensions() {
            Enumeration<SourcePlugin> sources =
                    controller.getSourcePluginManager().getWorkingSources();
            while (sources.hasMoreElements()) {
                SourcePlugin source = sources.nextElement();
                if (source != fileSourcePlugin) {
                    if (source.isMedia()) {
                        // Get the list of supported extensions
                        GallavioMediaSyncSource fss = (GallavioMediaSyncSource) source.getSyncSource();
                        String[] supportedExtensions = fss.getSupportedExtensions();
                        for (String extension : supportedExtensions) {
                            if (!excludedExtensions.contains(extension)) {
                                excludedExtensions.add(extension);
                            }
                        }
                    }
                }
            }
        }

        private boolean isFileAlreadyImported(File file) {
            return (getTupleForFile(file) != null);
        }
    }

    public void setMultiSelectEnabled(boolean enable) {
    }

    public void notifyScanCompleted() {
    }

    private Tuple getTupleForFile(File file) {
        // A file counts as already imported when its local path maps to a tuple in the file
        // source's metadata table.
        return MediaMetadataUtils.findItemForLocalFile(file, fileSourcePlugin.getMetadataTable());
    }

    public Vector<Long> getSelectedIllicitItemsIds() {
        return new Vector<Long>(0);
    }

    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    private void hideProgressBar() {
        if (androidFileBrowserView.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) androidFileBrowserView.getContainerUiScreen()).setVisibilityOfProgressBar(false);
        }
    }

    private void updateActionModes() {
        // Counts only selected files that are in the current list, because the selection can also
        // hold files that are not shown.
        ActionMode mMode = ((AndroidSelectiveUploadScreen) getContainerScreen()).getActionMode();

        if (mMode != null) {
            Menu menu = mMode.getMenu();

            if (menu != null) {
                int numberOfSelectedItemsInScreen = numberOfSelectedItemsInScreen();

                // With 10 selectable files, 3 selected shows "select all" and 10 shows "select
                // none". The last branch covers a count above the selectable total, which also
                // shows "select all". The Done button is enabled whenever a menu exists.
                if (numberOfSelectedItemsInScreen < getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                } else if (numberOfSelectedItemsInScreen == getSelectableFilesCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
                } else {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                }
                ((AndroidSelectiveUploadScreen)getContainerScreen()).setDoneButtonEnable(true);
            }

        }
    }

    private int numberOfSelectedItemsInScreen() {
        int selectedInScreen = 0;
        for (File f : listAdapter.getItems()) {
            // Each listed file is searched in the selected collection, so the cost grows with the
            // number of listed files times the number of selected files.
            if (getSelectedFiles().contains(f)) {
                selectedInScreen++;
            }
        }
        return selectedInScreen;
    }

    private void updateActionBarTitle() {
        ActionMode mMode = ((AndroidSelectiveUploadScreen) getContainerScreen()).getActionMode();
        if (mMode != null) {
            mMode.setTitle(computeTitle());
        }
    }

    private String computeTitle() {
        int selectedItemsCount = getSelectedItemsCount();
        String title;
        // With 3 selected files, ${N} in the localized text becomes "3"; with none, a separate
        // prompt string is used.
        if (selectedItemsCount > 0) {
            title = localization.getLanguage("actionbar_items_selected");
            title = StringUtil.replaceAll(title, "${N}", String.valueOf(selectedItemsCount));
        } else {
            title = localization.getLanguage("actionbar_select_items");
        }
        return title;
    }
    
    private void enableMultiSelectMode() {
        ((AndroidSelectiveUploadScreen) getContainerScreen()).enableMultiselectMode(true);
    }
    
}
