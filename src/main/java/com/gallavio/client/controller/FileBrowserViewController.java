package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.FileBrowserView;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The default file browser view controller
 * 
 * This controller:
 * - loads/reloads the view
 * - handles the currently selected file (and the operations for selecting and deselecting files)
 */
public abstract class FileBrowserViewController {

    private static final String TAG_LOG = 
        FileBrowserViewController.class.getSimpleName();

    /** Holds the view being controlled */
    private final FileBrowserView view;

    /** The main Controller which manages all application logic */
    protected final Controller controller;

    /** The localization utility */
    protected final Localization localization;

    /** The customization manager */
    protected final Customization customization;

    /** The Display Manager */
    protected final DisplayManager displayManager;

    // The file system root folder
    private final File ROOT_FOLDER = new File("/");

    // The list of the SDCARD (or the partitions associated to them)
    private final List<File> sdCardRoots;
    
    /** The root of the primary SD card */
    private final File primarySdCardRoot;

    /** Filter for files in this UI */
    private FileBrowserFilter fileBrowserFilter;
    
    /** The current folder being browsed */
    private File currentFolder;

    /** The default folder to be opened */
    private File defaultFolder = null;

    /** The selected files */
    private final List<File> selectedFiles = new ArrayList<File>();
    
    /**
     * SD card roots are gathered once here. Storage mounted or removed later is not seen until a
     * new controller is created.
     */
    public FileBrowserViewController(FileBrowserView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        
        // Let's fill the SD card roots
        sdCardRoots = new ArrayList<File>();
        fillSDCardRoots(sdCardRoots);
        
        // Retrieve the root of the SD cards (primary storage)
        FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
        // The primary root is compared with equals() against the storage paths, so it only matches
        // when the path strings are written the same way.
        primarySdCardRoot = new File(fileSystemInfo.getSDCardRoot());
    }

    /**
     * Set the default folder to be opened. The folder could be any directory since the root
     * of the file system. In the case of null value, this parameter is ignored.
     */
    protected void setDefaultFolder(File defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    /**
     * Protected so subclasses can supply their own list of roots. It is called from the
     * constructor, so an override runs before the subclass's own fields are set.
     */
    protected void fillSDCardRoots(List<File> sdCardRoots)
    {                
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();

        Vector<String> storagePaths = mediaUtils.getAllStorageCardsAvailable();
        
        for(String storagePath : storagePaths) {
            sdCardRoots.add(new File(storagePath));
        }
    }

    /**
     * Initialize the view
     */
    public void init() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Init view");
        }

        view.setEmptyViewText(computeEmptyViewText());
        // A default folder that is missing or no longer exists falls back to the root view.
        if (defaultFolder!=null && defaultFolder.exists()) {
            openFolder(defaultFolder);
        } else {
            openRootFolder();
        }
    }

    /**
     * Executed on selection of a file/folder.
     *
     * Folder selection trigger -> open the folder
     * File selection trigger -> toggle the file selection
     */
    public void onFileSelected(File file) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "File selected: " + file.getPath());
        }
        if (file.isDirectory()) {
             openFolder(file);
        } else {
            handleSelectedFile(file);
        }
    }

    /**
     * Executed on "Back" button pressed.
     *
     * In case of Back button pressed inside the root folder, it returns false,
     * otherwise it returns true and handle the back button, bringing the UI
     * to the parent folder.
     *
     * @return true if handled, false otherwise
     */
    public boolean onBackPressed() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Back button pressed");
        }
        boolean handled = false;

        // Back is left to the caller at the file system root, and also at a single SD card, since
        // that card is what the root view opens.
        if (isRoot(currentFolder) || isTheOnlySdCardRoot(currentFolder)) {
            handled = false;
        } else if (isSdCardRoot(currentFolder)) {
            openRootFolder();
            handled = true;
        } else {
            openUpFolder();
            handled = true;
        }

        return handled;
    }

    /**
     * Get the current folder being browsed.
     *
     * @return the current folder
     */
    public File getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Set a filter to the file browser UI to display only certain files
     * @param filter the filter
     */
    public void setFilter(FileBrowserFilter filter) {
        fileBrowserFilter = filter;
    }

      /**
     * Reload the view of the current folder when the current folder  is
     * changed at runtime.
     * 
     * It sets the path and reload the folder children.
     */
    protected void reloadView() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Reloading view");
        }

        view.setPath(computeCurrentParentFolderPath());
        reloadListView();
    }

    /**
     * Open the folder and reloads the view
     */
    private void openFolder(File file) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening folder: " + file.getPath());
        }

        currentFolder = file;
        reloadView();
    }

    /**
     * Open the folder above the current one and reloads the view
     */
    private void openUpFolder() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening up folder");
        }

        File parent = currentFolder.getParentFile();
        if (parent == null) {
            openRootFolder();
        } else {
            openFolder(parent);
        }
    }

    /**
     * Open the root folder and reloads the view
     */
    private void openRootFolder() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening root folder");
        }

        // If the SD cards are more than one, then the root folder has to be the sd card list
        // otherwise we open the directly the unique SD card
        if(sdCardRoots.size() == 1) {
            openFolder(sdCardRoots.get(0));
        } else {
            openFolder(ROOT_FOLDER);
        }
    }

    /**
     * Generic invoked on file selection
     */
    protected void handleSelectedFile(File file) {

        if (isFileSelected(file)) {
            removeFromSelectedFiles(file);
        } else if (isFileSelectable(file)){
            addToSelectedFiles(file);
        }
    }

    /**
     * Select all the selectable files from the child list
     */
    protected void selectAllFiles() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Selecting all files");
        }

        Vector<File> allFiles = new Vector<File>();
        for (File file : getCurrentParentFolderChildren()) {
            // A file is selectable if it is a regular file, it can be selected, and it
            // has not been already selected by the user.
            if (file.isDirectory() == false && isFileSelectable(file) && isFileSelected(file) == false) {
                allFiles.add(file);
            }
        }
        addToSelectedFiles(allFiles);
    }

    protected int getSelectableFilesCount() {
        int count = 0;
        for (File file : getCurrentParentFolderChildren()) {
            if (file.isDirectory() == false && isFileSelectable(file)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Unselect all files previously selected by the user
     */
    protected void unselectAllFiles() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Unselecting all files");
        }

        clearSelectedFiles();
    }

    /** 
     * Handle the list of selected files. 
     */
    protected void selectedItemsChanged() {
        refreshListView();
    }

    /**
     * Returns true if the file argument can be selected, false otherwise. By default all
     * files are selectable 
     * @param file the file to be checked
     */
    protected boolean isFileSelectable(File file) {
        return true;
    }

    /** 
     * Add a file to the list of the selected items.
     */
    protected void addToSelectedFiles(File file) {
        selectedFiles.add(file);
        selectedItemsChanged();
    }

    /**
     * Add a list of files into the list of selected items
     */
    protected void addToSelectedFiles(Vector<File> files) {
        // Adds the whole batch before calling selectedItemsChanged once, so the list refreshes a
        // single time.
        selectedFiles.addAll(files);
        selectedItemsChanged();
    }

    /**
     * Remove a file from the list of selected items
     */
    protected void removeFromSelectedFiles(File file) {
        selectedFiles.remove(file);
        selectedItemsChanged();
    }

    /**
     * Clear the list of the selected items.
     */
    protected void clearSelectedFiles() {
        selectedFiles.clear();
        selectedItemsChanged();
    }

    /** Getters for selected items. */
    protected List<File> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Returns true if a file has been selected, false otherwise
     */
    protected boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * Compute the children of the current parent folder (the folder displayed
     * in the main view).
     * The order of the returned list is: folders first, then files, each sorted by name.
     */
    protected List<File> computeCurrentParentFolderChildren() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Computing children for current parent folder: " + currentFolder.getPath());
        }

        List<File> children;
        // Identity comparison on purpose: only the ROOT_FOLDER instance shows the card list.
        // Another File for "/" is listed like a normal directory.
        if(currentFolder == ROOT_FOLDER) {
            // This returns the sdCardRoots list itself, without filtering or sorting, so callers
            // must not change it.
            children = sdCardRoots;
        } else {
            children = new ArrayList<File>();
            // listFiles() returns null when the folder cannot be read or is not a directory; the
            // folder is then shown as empty.
            File[] files = currentFolder.listFiles();
            if (files == null) {
                files = new File[0];
            }

            for (File file: files) {
                if(file.isHidden() || !file.canRead()) {
                    continue;
                }

                // Let's apply a filter to the candidate file. If the method returns
                // a not null file, then the file has to be addedd to the list to
                // be displayed.
                file = filterFile(file);
                if (file != null) {
                    // Each file is inserted at its sorted position, so the list ends up with
                    // folders first, then files, each in case-insensitive name order, without a
                    // separate sort step.
                    int position = findPosition(file, children);
                    children.add(position, file);
                }
            }
        }

        return children;
    }

    /**
     * Returns the label to be displayed for a file or folder, taking into consideration the
     * nickname of the SDcard folders
     */
    protected String computeFileName(File file) {
        // Card roots show a localized label (primary or secondary storage) instead of their
        // directory name.
        return isSdCardRoot(file) ? (isPrimarySdCardRoot(file) ? 
                localization.getLanguage("files_selective_upload_primary_storage_name")
                :
                localization.getLanguage("files_selective_upload_secondary_storage_name"))
                :
                file.getName();
    }

    private String computeCurrentParentFolderPath() {
        return currentFolder.getPath();
    }

    // Abstract methods that subclasses have to implement
    protected abstract List<File> getCurrentParentFolderChildren();
    protected abstract void refreshListView();
    protected abstract void reloadListView();
    
    /**
     * Return the default empty view text to be shown when no items are present
     */
    protected String computeEmptyViewText() {
        return localization.getLanguage("file_browser_empty_text_default");
    }

    private int findPosition(File file, List<File> list) {
        return file.isDirectory() ? findPositionForDirectory(file, list) : findPositionForFile(file, list);
    }

    /**
     * Folders are skipped, so a file always goes after every folder. Example: list [dirA, b.txt,
     * d.txt] with c.txt gives index 2.
     */
    private int findPositionForFile(File file, List<File> list) {

        int i;
        for (i=0; i<list.size(); ++i) {

            File candidate = list.get(i);

            if (candidate.isDirectory()) continue;

            if (comesFirst(file, candidate)) {
                return i;
            }
        }
        return i;
    }

    /**
     * Inserts a folder before the first file or before the first folder whose name sorts after it.
     * Example: [dirA, dirC, x.txt] with dirB gives index 1.
     */
    private int findPositionForDirectory(File file, List<File> list) {

        int i;
        for (i=0; i<list.size(); ++i) {

            File candidate = list.get(i);

            if (candidate.isDirectory() == false || comesFirst(file, candidate)) {
                return i;
            }
        }
        return i;
    }

    /**
     * Returns true if the name of the first file comes first before the second in an ordered
     * sequence
     */
    private boolean comesFirst(File left, File right) {
        return left.getName().compareToIgnoreCase(right.getName()) < 0;
    }

    private File filterFile(File file) {
        return fileBrowserFilter != null ? fileBrowserFilter.filterFile(file) : file;
    }

    /**
     * Checks if the given file is null, otherwise it returns true if the
     * given file is contained in the list of the SD card roots
     */
    private boolean isSdCardRoot(File file) {
        return file != null && sdCardRoots.contains(file);
    }

    /**
     * Checks if the file is the primary SD card, using the stored root folder
     */
    private boolean isPrimarySdCardRoot(File file) {
        return file != null && file.equals(primarySdCardRoot);
    }

    /**
     * Checks if the given file is an SD card root folder and if there's
     * only one
     */
    private boolean isTheOnlySdCardRoot(File file) {
        return file != null && sdCardRoots.contains(file) && sdCardRoots.size() == 1; 
    }

    private boolean isRoot(File file) {
        // Identity check, matching the one in computeCurrentParentFolderChildren.
        return file != null && file == ROOT_FOLDER;
    }
}
