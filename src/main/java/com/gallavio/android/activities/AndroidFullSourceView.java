/*
 * Shows every item of one source plugin in an auto-fit grid whose adapter is a
 * MultipleAdapterWrapper combining a folders, a metadata and a device cursor adapter; switching
 * each part on or off decides which sections appear. A source-specific controller from
 * createController drives the screen, and data comes back through updateMetadata, updateFolders
 * and updateDevices. Each of these first rebuilds the container (setListView or setDisabledView)
 * and then swaps the cursor on the UI thread. sourcePlugin must be set, for example by
 * setSourcePlugin, before onCreateView, and initialize runs while the controller is null. A labels
 * fragment stacked over the grid handles label filtering, search bar text feeds controller.filter,
 * and an optional timeline scroll listener shows a date bucket label while scrolling.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.adapter.FoldersAdapter;
import com.gallavio.android.activities.adapter.MultipleAdapterWrapper;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.TimeframeBucket;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This class represents a generic Android screen where all elements
 * of a specific source are listed in a grid view. It provides
 * field to be overridden in order to provide the source-specific
 * adapter used to populate the grid view and the related controller
 */
public abstract class AndroidFullSourceView extends BasicFragment
implements FullSourceView, BusMessageHandler, LabelPickerCallback {

    private static final String TAG_LOG = AndroidFullSourceView.class.getSimpleName();

    protected SourcePlugin sourcePlugin;
    protected FoldersPlugin foldersPlugin;
    protected Controller globalController;
    /**
     * Built once in initialize from the media source plugin: the metadata adapter reads the
     * controller's data table, while the folders and device adapters both read the folders
     * plugin's table.
     */
    protected CursorAdapter metadataAdapter;
    protected CursorAdapter foldersAdapter;
    protected CursorAdapter deviceAdapter;
    
    protected GridView gridView;
    private TextView bucketView;
    
    /**
     * Holds foldersAdapter, metadataAdapter and deviceAdapter in that order as sections of one
     * list; each section is switched on or off with setActive without rebuilding the grid.
     */
    protected MultipleAdapterWrapper fulldataAdapter;
    protected FrameLayout gridViewContainer;
    protected FullSourceViewController controller;
    protected DisplayManager displayManager;
    protected SearchView searchBar;
    protected Customization customization;
    protected Localization localization;
    /**
     * Decides whether a data update rebuilds the grid (EMPTY or POPULATED) or shows the disabled
     * placeholder instead (DISABLED).
     */
    protected Status status;
    protected Drawable icon_action_search;

    private MenuItem searchMenuItem;

    /** used to check and distinguish between empty view generated when filtering items
     * by device with no items to display.
     */
    private final Object ROOT_FOLDER_EMPTY_VIEW_TAG = new Object();
    /**
     * Each tag is a distinct object compared by reference with the current empty view's tag, so
     * setListView can tell whether the shown empty view still matches the active filter kind.
     */
    private final Object NORMAL_EMPTY_VIEW_TAG = new Object();
    private final Object SEARCH_EMPTY_VIEW_TAG = new Object();
    private final Object FOLDER_EMPTY_VIEW_TAG = new Object();
    
    /**
     * Held by scanCompleted while it clears scanning and resets the view.
     */
    protected final Object lock = new Object();
    /**
     * Read by isScanning; scanCompleted sets it back to false.
     */
    protected boolean scanning = false;

    /**
     * Last labels fragment created here; its id is used to find it in the fragment manager, and it
     * prevents adding a second one while it is visible.
     */
    private LabelsFragment labelsFragment = null;
    /**
     * Back stack name used both when adding the labels fragment and when popping it inclusively in
     * onBackPressed.
     */
    private final static String LABEL_TRANSACTION_ID = "labeltransaction";

    /** whether pressing back on the labels fragment returns to this source view */
    private boolean isBackButtonFromLabelToSource = true;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        //display the menu for this view
        setHasOptionsMenu(true);

        //retain the fragment when the application view configuration changes
        setRetainInstance(true); //this prevents onDestroy being called

        //initialize controller, displaymanager, customization and localization
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        // Shared objects come from the application initializer; with the instance retained they
        // outlive configuration changes.
        globalController = appInitializer.getController();
        displayManager = appInitializer.getDisplayManager();
        customization = appInitializer.getCustomization();
        localization = appInitializer.getLocalization();
    }

    public void showLabelsFragment() {
        // Any active filter is cleared before the labels are shown, so picking a label starts from
        // the unfiltered list.
        if (controller.isFiltered()) {
            controller.cancelFilter();
        }
        createLabelFragment();
    }

    private void createLabelFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // A visible labels fragment is left alone; a hidden or removed one is replaced by a new
        // instance rather than shown again.
        if(labelsFragment != null && labelsFragment.isVisibleToUser()) {
            Log.debug(TAG_LOG, "label fragment already visible, nothing to do here!");
        } else {
            labelsFragment = new LabelsFragment();
            Bundle args = new Bundle();
            // The labels fragment gets the source id through its arguments and this fragment as
            // its target.
            args.putInt("SOURCE_PLUGIN_ID_PARAM", sourcePlugin.getId());
            labelsFragment.setArguments(args);
            labelsFragment.setTargetFragment(this, 0);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.common_fragmentcontainer, labelsFragment);
            // With a back stack entry, the labels fragment can be popped by name in onBackPressed;
            // without it, back never takes the label branch there.
            if(isBackButtonFromLabelToSource) {
                fragmentTransaction.addToBackStack(LABEL_TRANSACTION_ID);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        super.onCreateView(inflater, container, inState);
        // Status starts from the plugin's enabled flag; sourcePlugin must already be set here or
        // this call throws a NullPointerException.
        this.status = sourcePlugin.getConfig().getEnabled() ? Status.EMPTY : Status.DISABLED;
        View mainView = inflater.inflate(R.layout.frafullsource, container, false);

        gridViewContainer = (FrameLayout) mainView.findViewById(R.id.fullsource_maincontainer);
        bucketView = (TextView) mainView.findViewById(R.id.timeframebucket_lbltitle);

        // A new GridView is made every time the view is created, even for the retained fragment;
        // createListView detaches the old one from its adapter first.
        createListView();
        // Only the first creation, with the controller still null, builds the controller and
        // adapters; later creations reuse the retained ones.
        if(requiresInitialization()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Initialization required as in onCreateView");
            }
            initialize();
        }
        // Restores a previous search query into the search bar if one exists; setupSearchBar
        // repeats this when the options menu is built.
        if(controller != null && controller.isFiltered() && StringUtil.isNotNullNorEmpty(controller.getSearchFilter())) {
            if(searchBar != null) {
                searchBar.setQuery(controller.getSearchFilter(), false);
            }
        }
        gridView.setAdapter(fulldataAdapter);
        gridView.setFastScrollEnabled(true);
        String timelineColumn = getTimelineMetadataColumn();
        // Timeline tracking runs only when a subclass returns true from showTimeLine and names a
        // column; the defaults below turn it off.
        if (showTimeLine() && timelineColumn != null) {
            // We need to remove some listeners otherwise the list won't scroll
            gridView.setFocusableInTouchMode(false);
            gridView.setSelected(false);
            gridView.setFocusable(false);
            gridView.setClickable(false);
            gridView.setOnScrollListener(new TimelineScrollListener(timelineColumn));
        }
        // The grid fits as many thumbnail-width columns as the width allows and stretches them to
        // fill the leftover space, spaced by the customization padding.
        gridView.setHorizontalSpacing(customization.getMinDetailedThumbnailPadding());
        gridView.setVerticalSpacing(customization.getMinDetailedThumbnailPadding());
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        
        return mainView;
    }

    /**
     * Defaults to no timeline; subclasses override it together with getTimelineMetadataColumn.
     */
    public boolean showTimeLine() {
        return false;
    }
    
    protected String getTimelineMetadataColumn() {
        return null;
    }

    public Adapter getMetadataAdapter() {
        return metadataAdapter;
    }

    public Adapter getFolderAdapter() {
        return foldersAdapter;
    }

    public Adapter getFullDataAdapter() {
        return fulldataAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG_LOG, "onConfigurationChanged");

        // Only closes the options menu; the retained fragment keeps its controller and adapters
        // across the change.
        initUIParams();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fullsource, menu);

        // Kept for setSearchBarActive, which expands this item when search is activated.
        searchMenuItem = menu.findItem(R.id.menuid_mainscreen_search);
        // apply the themed color to the search icon
        this.icon_action_search = getContainerActivity().getApplicationContext().getResources().getDrawable(R.drawable.ic_action_search);
        // The filter set here is cleared again in onDestroy.
        AndroidUtils.setIconColorFilter(icon_action_search);
        menu.findItem(R.id.menuid_mainscreen_search).setIcon(icon_action_search);

        if (searchMenuItem != null) {
            if (android.os.Build.VERSION.SDK_INT < 16) {
                // on older API levels let the search action view collapse into its menu item
                menu.findItem(R.id.menuid_mainscreen_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            //get the search bar for future usage and link its listener
            searchBar = (SearchView) menu.findItem(R.id.menuid_mainscreen_search).getActionView();
            setupSearchBar();
        } else {
            Log.info(TAG_LOG, "unable to find search menu item, not setting up search bar");
        }
    }

    /**
     * Connects the provided listeners to the current SearchView.
     * 
     */
    private void setupSearchBar() {
        // set the query for a previous controller filter if search has been filtered before
        if(searchBar != null && controller != null && controller.isFiltered() && StringUtil.isNotNullNorEmpty(controller.getSearchFilter())) {
            searchBar.setQuery(controller.getSearchFilter(), false);
        }
        // The listener forwards every text change to controller.filter.
        if(searchBar != null){
            searchBar.setOnQueryTextListener(this.onQueryTextListener);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // collapse the search view if it was open
        if(menu.findItem(R.id.menuid_mainscreen_search) != null) {
            menu.findItem(R.id.menuid_mainscreen_search).collapseActionView();
        }
        if (controller != null) {
            // if we have an active label, folder or device filter we don't allow selective upload
            boolean selectiveUploadEnabled =
                    !controller.isFilteredByLabel()
                    && !controller.isFilteredByFolder()
                    && !controller.isFilteredByRootFolder()
                    && !controller.isFilteredByDevice();
            // Items are only hidden here, never made visible, so this depends on the menu being
            // rebuilt with its default visibility.
            MenuItem uploadMenuItem = menu.findItem(R.id.menuid_mainscreen_upload);
            if(uploadMenuItem != null && !selectiveUploadEnabled) {
                uploadMenuItem.setVisible(false);
            }
            
            // Search stays available unless the root folder filter is on without a device filter:
            // root folder on with device off hides search and multiselect, while root folder on
            // with device on keeps them.
            boolean searchEnabled =
                    !controller.isFilteredByRootFolder()
                    || controller.isFilteredByDevice();
            // check if we can use search and disable the option and icon if we can not
            MenuItem searchMenuItem = menu.findItem(R.id.menuid_mainscreen_search);
            if(searchMenuItem != null && !searchEnabled) {
                searchMenuItem.setVisible(false);
            }

            MenuItem multiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
            if(multiselectMenuItem != null && !searchEnabled) {
                multiselectMenuItem.setVisible(false);
            }
            
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other id returns false so the framework
        // passes the selection on.
        boolean success = true;
        Log.debug(TAG_LOG, " Selected menu item " + item.getTitle());
        switch(item.getItemId()) {
            case R.id.menuid_enter_multiselect:
                controller.setMultiSelectEnabled(true);
                break;
            case R.id.menuid_mainscreen_search: {
                searchPressed();
                }
                break;
            default:
                success = false;
        }
        return success;
    }


    protected void createListView() {
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        // The grid is not part of the inflated layout; setListView adds it to gridViewContainer.
        gridView = new GridView(getContainerActivity());
        // set cache color hint to transparent
        gridView.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * Each piece is created only when still null, so repeated calls keep the existing controller
     * and adapters; sourcePlugin must be a MediaSourcePlugin or the casts below throw.
     */
    public void initialize() {

        if (controller == null) {
            controller = createController();
        }

        if (metadataAdapter == null) {
            metadataAdapter = ((MediaSourcePlugin)sourcePlugin).createMetadataAdapter(getActivity(), controller, controller, controller.getDataTable());
        }

        if (foldersAdapter == null) {
            foldersAdapter = ((MediaSourcePlugin)sourcePlugin).createFoldersAdapter(getActivity(), controller, controller, foldersPlugin.getFoldersTable());
        }

        if (deviceAdapter == null) {
            deviceAdapter = ((MediaSourcePlugin)sourcePlugin).createDeviceAdapter(getActivity(), controller, controller, foldersPlugin.getFoldersTable());
        }

        // The order of addAdapter fixes the section order: folders, then metadata, then devices.
        // Only devices start active; setListView turns metadata on, and setFoldersActive and
        // setDeviceActive toggle the others later.
        if (fulldataAdapter == null) {
            fulldataAdapter = new MultipleAdapterWrapper();
            fulldataAdapter.addAdapter(foldersAdapter);
            fulldataAdapter.addAdapter(metadataAdapter);
            // turning all off, we'll update the list containing the metadata adapter at visualization time
            fulldataAdapter.setActive(foldersAdapter, false);
            fulldataAdapter.setActive(metadataAdapter, false);
            fulldataAdapter.addAdapter(deviceAdapter);
            fulldataAdapter.setActive(deviceAdapter, true);
        }

        initUIParams();

        // A disabled source shows its placeholder without starting the controller; otherwise the
        // controller's initView begins loading.
        if (status == Status.DISABLED) {
            setDisabledView();
        } else {
            controller.initView();
        }
    }

    /**
     * onDestroy clears the controller, so a reused instance is fully rebuilt.
     */
    protected boolean requiresInitialization() {
        return controller == null;
    }

    @Override
    public void onDestroy() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroy");
        }

        // Adapter and scroll listener are detached before the grid is dropped so the view keeps no
        // references to this fragment's objects; the controller is told to clean up before it is
        // cleared.
        gridView.setAdapter(null);
        gridView.setOnScrollListener(null);
        gridView = null;
        controller.onDestroy();
        controller = null;
        metadataAdapter = null;
        foldersAdapter = null;
        fulldataAdapter = null;

        AndroidUtils.clearIconColorFilter(icon_action_search);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the controller and adapters if they are missing when the fragment comes back to
        // the foreground.
        if (requiresInitialization()) {
            initialize();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        Log.debug(TAG_LOG, "back pressed inside full source");
        FragmentManager fragmentManager = getFragmentManager();
        // This branch lets the controller handle back when back-to-source is off, labels were
        // never shown, or the labels fragment is no longer in the fragment manager.
        if(!isBackButtonFromLabelToSource ||
                labelsFragment == null ||
                fragmentManager.findFragmentById(labelsFragment.getId()) == null) {
            handled = controller.backPressed();

            // If the controller did not consume back but a filter is active, back clears the
            // filter and search instead of leaving the screen; so it does from the devices of the
            // root folder, whose filter cancelFilter does not reload.
            boolean devices = controller.isFilteredByRootFolder();
            if((!handled) && (controller.isFiltered() || devices)){
                controller.cancelFilter();
                if (devices) {
                    controller.reloadAll();
                }
                controller.setSearchActive(false);
                ((AndroidMainScreen) getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
                // Rebuilds the menu so onPrepareOptionsMenu re-evaluates which items to hide now
                // that the filter is gone.
                getSherlockActivity().supportInvalidateOptionsMenu();
                handled = true;
            }
        } else {
            // The labels fragment is attached: if visible, back closes it and returns to the grid;
            // if hidden, for example after a label was picked, back opens a new label list.
            if(fragmentManager.findFragmentById(labelsFragment.getId()).isVisible()) {
                if(controller.isFiltered()) {
                    controller.cancelFilter();
                }
                getSherlockActivity().supportInvalidateOptionsMenu();
                // The inclusive pop removes the labels transaction itself, not only entries added
                // after it.
                fragmentManager.popBackStackImmediate(LABEL_TRANSACTION_ID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                controller.updateActionBarTitle();
                ((AndroidMainScreen)getContainerActivity()).notifyWidgetDisplayed(sourcePlugin.getId());
            } else {
                createLabelFragment();
            }
        }
        return handled;
    }

    public void onLabelSelected(Label label) {
        // first cancel previous filters we had in place, then let the controller filter and hide the labels
        controller.cancelFilter();
        controller.filter(label);
        hideLabelsFragment(); // clean up ui components
    }

    /**
     * Only hides the fragment, keeping it in the manager and back stack, so the next back press in
     * onBackPressed finds it hidden and opens a new label list.
     */
    public void hideLabelsFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if(labelsFragment != null) {
            Fragment theFragment = fragmentManager.findFragmentById(labelsFragment.getId());
            if(theFragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(theFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Unlike hideLabelsFragment, this removes the fragment and forgets the reference, so
     * onBackPressed then treats labels as never shown.
     */
    public void removeLabelsFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if(labelsFragment != null) {
            Fragment theFragment = fragmentManager.findFragmentById(labelsFragment.getId());
            if(theFragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(theFragment);
                fragmentTransaction.commit();
            }
            labelsFragment = null;
        }
    }

    public boolean searchPressed() {
        return controller.onSearchPressed();
    }

    /**
     * Returns null, not an empty string, when the bar is missing or not visible.
     */
    public String getSearchBarConstraint() {
        return (searchBar != null && searchBar.getVisibility() == View.VISIBLE) ? searchBar.getQuery().toString() : null;
    }

    /**
     * Setting the search bar active. It will bring the keyboard up.
     * @param active
     */
    public void setSearchBarActive(boolean active) {
        // Sources whose controller has no search filter ignore the call entirely.
        if(!controller.supportsSearchFilter()) {
            return;
        }

        if (searchBar != null) { // it can be null in some source views
            Log.debug(TAG_LOG, "setting search bar active to " + active);
            if(active){
                searchBar.requestFocus();
                InputMethodManager imm = (InputMethodManager)getContainerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Before API 11 the keyboard is forced open through toggleSoftInput; later
                    // versions ask for it for the search view directly.
                    if(android.os.Build.VERSION.SDK_INT < 11){
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }else {
                        imm.showSoftInput(searchBar, 0);
                    }
                }
                // searchMenuItem and searchBar are both set in onCreateOptionsMenu, so a non-null
                // bar means the item is known here.
                searchMenuItem.expandActionView();
            }
            else {
                // Deactivating empties the query and moves focus back to the grid.
                searchBar.setQuery("", false);
                gridView.requestFocus();
            }
        }
    }

    public FullSourceViewController getController(){
        return controller;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * The runnable is silently dropped when the fragment is not attached to an activity.
     */
    public void runOnUIThread(Runnable runnable) {
        Activity activity = getContainerActivity();
        if(activity != null) {
           getContainerActivity().runOnUiThread(runnable);
        }
    }

    /** Creates the source-specific controller, to be provided by subclasses */
    protected abstract FullSourceViewController createController();

    /**
     * Must run before onCreateView, which reads the plugin's config; the folders plugin is needed
     * by initialize for the folders and device adapters.
     */
    protected void setSourcePlugin(int sourceId) {
        // Get the (media) source plugin by id
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        sourcePlugin = sourcePluginManager.getSource(sourceId);
        // Get the source plugin for folders
        foldersPlugin = sourcePluginManager.getFoldersSource();
    }

    /**
     * Force ui refresh after a view layout change applies UI overrides to work
     * around android restrictions which cannot be overridden at xml level.
     */
    protected void initUIParams() {
        // close any open options menu
        getActivity().closeOptionsMenu();
    }

    protected View createPlaceHolderView(Context context, boolean enabled) {
        LinearLayout placeHolder = new LinearLayout(context);
        View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, placeHolder);
        TextView titleView = (TextView) placeHolder.findViewById(R.id.sourceviewplaceholder_lblTitle);
        TextView textView = (TextView) placeHolder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imageView = (ImageView) placeHolder.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        String title;
        String text;
        // When enabled, the device text (root folder filter) wins over the folder text, which wins
        // over the generic text; a disabled source uses its own title and text pair.
        if (enabled) {
            title = localization.getLanguageWithSource("source_placeholder_fullview_title", sourcePlugin.getTag());
            if(controller.isFilteredByRootFolder()) {
                text = localization.getLanguage("source_placeholder_fullview_device_text");
                // Fills the device text's portal placeholder with the address part of the
                // configured portal URL, extracted using that URL's own protocol.
                text = StringUtil.replaceAll(text, "${PORTAL_URL}", StringUtil.extractAddressFromUrl(customization.getPortalURL(), StringUtil.getProtocolFromUrl(customization.getPortalURL())));
                // The title is replaced too in the device case, overriding the generic title set
                // above.
                title = localization.getLanguage("source_placeholder_fullview_device_title");
            } else if(controller.isFilteredByFolder()) {
                text = localization.getLanguageWithSource("source_placeholder_fullview_foldertext", sourcePlugin.getTag());
            } else {
                text = localization.getLanguageWithSource("source_placeholder_fullview_text", sourcePlugin.getTag());
            }
        } else {
            title = localization.getLanguageWithSource("source_placeholder_fullview_disabled_title", sourcePlugin.getTag());
            text = localization.getLanguageWithSource("source_placeholder_fullview_disabled_text", sourcePlugin.getTag());
        }

        titleView.setText(title);
        textView.setText(text);

        // The customization stores each source's placeholder icon as an Integer drawable resource
        // id.
        Integer resId = (Integer) customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
        imageView.setImageResource(resId);
        return placeHolder;
    }

    protected View createSearchEmptyView(Context context) {
        LinearLayout view = new LinearLayout(context);
        View.inflate(getContainerActivity(), R.layout.vwemptysearch, view);
        return view;
    }

    /**
     * Replaces the grid with the disabled placeholder; the grid stays detached until setListView
     * finds it outside the container and adds it back.
     */
    protected void setDisabledView() {
        runOnUIThread(new Runnable() {
            public void run() {
                View placeHolder = createPlaceHolderView(getContainerActivity(), false);
                gridViewContainer.removeAllViews();
                gridViewContainer.addView(placeHolder, getFillParentLayoutParams());
                status = Status.DISABLED;
            }
        });
    }

    protected void setListView(){
        setListView(false);
    }

    protected void setListView(final boolean forceUpdate) {
        runOnUIThread(new Runnable() {
            public void run() {
                boolean updateView = false;
                View emptyView = null;
                // Checks whether the current empty view still fits the active filter by comparing
                // its tag by reference with getExpectedEmptyViewTag.
                if (gridView != null) {
                    emptyView = gridView.getEmptyView();
                }
                if (emptyView != null) {
                    if (getExpectedEmptyViewTag() != emptyView.getTag()) {
                        updateView = true;
                    } else {
                        updateView = false;
                    }
                }
                // Rebuilds only when the grid is not yet in the container (first show or after the
                // placeholder), the empty view kind changed, or the caller forces it; for example
                // switching from a folder filter to a search filter changes the expected tag from
                // FOLDER to SEARCH and triggers a rebuild.
                if ((gridView != null) && (gridView.getParent() != gridViewContainer || updateView || forceUpdate)) {
                    emptyView = createEmptyView();
                    gridView.setEmptyView(emptyView);
                    // Showing the grid always turns the metadata section on.
                    fulldataAdapter.setActive(metadataAdapter, true);
                    gridView.setAdapter(fulldataAdapter);
                    gridViewContainer.removeAllViews();
                    gridViewContainer.addView(gridView);
                    gridViewContainer.addView(emptyView);
                    // Status follows the controller's metadata count: zero gives EMPTY, any higher
                    // count gives POPULATED.
                    status = controller.getMetadataSize() > 0 ? Status.POPULATED : Status.EMPTY;
                }
            }
        });
    }
    /**
     * Creates the empty view matching the type of filtering active on the controller.
     *
     * @return view that will be used as empty view when displaying full source grid view
     */
    private View createEmptyView() {
        // search takes priority over the other filters
        View emptyView;
        if(controller.isFilteredBySearch()) {
            emptyView = createSearchEmptyView(getContainerActivity());
            emptyView.setTag(SEARCH_EMPTY_VIEW_TAG);
        } else {
            emptyView = createPlaceHolderView(getContainerActivity(), true);
            if(controller.isFilteredByRootFolder()) {
                emptyView.setTag(ROOT_FOLDER_EMPTY_VIEW_TAG);
            } else if(controller.isFilteredByFolder()) {
                emptyView.setTag(FOLDER_EMPTY_VIEW_TAG);
            } else {
                emptyView.setTag(NORMAL_EMPTY_VIEW_TAG);
            }
        }
        // set not visible by default, if there's data, it'll not be displayed.
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }

    /**
     * Priority order here: root folder filter, then search, then folder, otherwise the normal
     * placeholder.
     */
    private Object getExpectedEmptyViewTag() {
        //choose the right empty view type
        return controller.isFilteredByRootFolder() ?
                ROOT_FOLDER_EMPTY_VIEW_TAG :
                    controller.isFilteredBySearch() ?
                            SEARCH_EMPTY_VIEW_TAG :
                                controller.isFilteredByFolder() ?
                                        FOLDER_EMPTY_VIEW_TAG :
                                            NORMAL_EMPTY_VIEW_TAG;

    }

    // ----------------------------------------------------- FullSourceView implementation

    public void setEnabled(boolean enabled) {
        // Enabling marks POPULATED before setListView, which resets status from the metadata count
        // whenever it rebuilds the grid.
        if (!enabled) {
            setDisabledView();
            status = Status.DISABLED;
        } else {
            status = Status.POPULATED;
            setListView();
        }
    }

    /**
     * Centred match-parent parameters, used to fill the container with the disabled placeholder.
     */
    private ViewGroup.LayoutParams getFillParentLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    public void updateMetadata(Object data) {
        // Only a Cursor is shown; anything else, including null, is logged and ignored.
        if (!(data instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid metadata: " + data);
        } else {
            updateMetadata((Cursor)data);
        }
    }

    private void updateMetadata(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateMetadata");
        }

        // A null cursor passes this check and is handed to changeCursor, which leaves the adapter
        // without data.
        if(data != null && data.isClosed()) {
            // a closed cursor cannot be shown
            Log.error(TAG_LOG, "Metadata cursor is closed, view will not be updated");
        } else {
            if (status == Status.DISABLED) {
                setDisabledView();
            } else {
                setListView(); // this will also call listview.setAdapter(fullDataAdapter)
            }
            // The cursor swap goes through runOnUIThread after setListView's runnable, so the grid
            // is in place before the data changes.
            runOnUIThread(new Runnable() {
                public void run() {
                    if (metadataAdapter != null) {
                        try {
                            // changeCursor closes the previous cursor, so callers must not keep
                            // using the old one.
                            metadataAdapter.changeCursor(data);
                            metadataAdapter.notifyDataSetChanged();
                        } catch (Throwable t) {
                            Log.error(TAG_LOG, "Error while updating metadata", t);
                        }
                    }
                }
            });
        }
    }

    public void updateFolders(Object data) {
        if (!(data instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid folders: " + data);
        } else {
            updateFolders((Cursor)data);
        }
    }

    public void updateDevices(Object data) {
        if (!(data instanceof Cursor)) {
            Log.error(TAG_LOG, "Invalid device: " + data);
        } else {
            updateDevices((Cursor)data);
        }
    }


    /**
     * Same flow as updateMetadata, applied to the folders section.
     */
    private void updateFolders(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateFolders");
        }
        if(data != null && data.isClosed()){
            Log.error(TAG_LOG, "Folders data cursor is closed, view will not be updated");
        } else {
            if (status == Status.DISABLED) {
                setDisabledView();
            } else {
                setListView(); // this will also call listview.setAdapter(fullDataAdapter)
            }
            runOnUIThread(new Runnable() {
                public void run() {
                    if (foldersAdapter != null) {
                        try {
                            foldersAdapter.changeCursor(data);
                            foldersAdapter.notifyDataSetChanged();
                        } catch (Throwable t) {
                            Log.error(TAG_LOG, "Error while updating folders", t);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as updateMetadata for the device section; besides the device adapter, the wrapper
     * itself is notified of the change.
     */
    private void updateDevices(final Cursor data) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "UpdateDevices");
        }
        if(data != null && data.isClosed()){
            Log.error(TAG_LOG, "device data cursor is closed, view will not be updated");
        } else {
            if (status == Status.DISABLED) {
                setDisabledView();
            } else {
                setListView(); // this will also call listview.setAdapter(fullDataAdapter)
            }
            runOnUIThread(new Runnable() {
                public void run() {
                    if (deviceAdapter != null) {
                        try {
                            Log.trace(TAG_LOG, "Changing cursor andd calling notifydatasetchanged");
                            deviceAdapter.changeCursor(data);
                            deviceAdapter.notifyDataSetChanged();
                            fulldataAdapter.notifyDataSetChanged();
                        } catch (Throwable t) {
                            Log.error(TAG_LOG, "Error while updating metadata", t);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike setFoldersActive, this toggles without checking the current state and without
     * rebuilding the view.
     */
    public void setMetadataActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setMetadataActive: " + active);
        }
        runOnUIThread(new Runnable() {
            public void run() {
                if (fulldataAdapter != null) {
                    fulldataAdapter.setActive(metadataAdapter, active);
                 }
            }
        });
    }

    public void setFoldersActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setFoldersActive: " + active);
        }
        // Nothing happens when the state already matches, so repeated calls do not rebuild the
        // grid.
        if ((fulldataAdapter != null) && (fulldataAdapter.isActive(foldersAdapter) != active)) {
            runOnUIThread(new Runnable() {
                public void run() {
                    if (fulldataAdapter != null) {
                        fulldataAdapter.setActive(foldersAdapter, active);
                     }
                }
            });
            // setListView's runnable is queued after the toggle, so the rebuild sees the new
            // active state.
            if (status != Status.DISABLED) {
                setListView();
            }
        }
    }

    public void setDeviceActive(final boolean active) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setDeviceActive: " + active);
        }
        if ((fulldataAdapter != null) && (fulldataAdapter.isActive(deviceAdapter) != active)) {
            runOnUIThread(new Runnable() {
                public void run() {
                    if (fulldataAdapter != null) {
                        fulldataAdapter.setActive(deviceAdapter, active);
                     }
                }
            });
            if (status != Status.DISABLED) {
                setListView();
            }
        }
    }

    public void receiveMessage(BusMessage message) {
        // Messages other than scan messages are ignored.
        if (message instanceof ScanMessage) {
            ScanMessage scanMessage = (ScanMessage)message;

            // If this message concerns the current plugin, then process it
            if (scanMessage.getSourcePlugin() == sourcePlugin) {
                // Plugins are matched by identity above, so scans of other sources never reach
                // this switch.
                int code = scanMessage.getCode();
                switch (code) {
                    // Only code SCAN_COMPLETED, a completed scan, is handled; other scan codes are
                    // ignored.
                    case ScanMessage.SCAN_COMPLETED: // scan ended
                       scanCompleted();
                    break;
                }
            }
        }        
    }

    public boolean isScanning() {
        return scanning;
    }

    public void scanCompleted() {
        Log.trace(TAG_LOG, "scanCompleted");
        synchronized (lock) {
            scanning = false;

            // Notify the controller of the message (used in selective upload)
            // We run on the UI thread because the message comes from a background
            // thread while the screen update should happen in the UI thread.
            Activity act = (Activity) getContainerUiScreen();
            // A null activity means the fragment is detached; then the controller is not notified,
            // but the view is still reset below.
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        ((SelectiveUploadViewController) controller).notifyScanCompleted();
                    }
                });
            }

            // force the view to be reset to the actual status
            setListView(true);
        }
    }

    /**
     * Bus messages are not handled on a separate thread.
     *
     * @return false
     */
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Passing true also submits the query; the listener's submit handler does nothing and returns
     * false.
     */
    public void setSearchBarText(String text) {
        if(searchBar != null) {
            searchBar.setQuery(text, true);
        }
    }

    // show or hide the loading spinner on the UI thread
    public void setSyncInProgress(final boolean synchronizing) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setSyncInProgress " + synchronizing + " sourcePlugin=" + sourcePlugin.getTag());
        }
        
        runOnUIThread(new Runnable() {
            public void run() {
                SherlockFragmentActivity activity = getSherlockActivity();
                if (activity != null) {
                    // Both the ActionBarSherlock and the platform progress indicator are set, so
                    // the spinner state matches on either action bar.
                    activity.setSupportProgressBarIndeterminateVisibility(synchronizing);
                    activity.setProgressBarIndeterminateVisibility(synchronizing);
                }
            }
        });
    }

    /**
     * Every text change filters the controller at once; returning true marks the change as
     * handled, while submit returns false and leaves it to the search view.
     */
    private OnQueryTextListener onQueryTextListener = new OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (controller != null) {
                controller.filter(newText);
            }
            return true;
        }

    };

    protected enum Status {EMPTY, DISABLED, POPULATED};

    /**
     * Tracks scroll state and the first visible item to show a date bucket label over the grid
     * while the user scrolls.
     */
    private class TimelineScrollListener implements
            OnScrollListener {
        
        /**
         * Reused while item dates stay inside its range; replaced when a date falls outside.
         */
        private TimeframeBucket currentBucket;
        private final String timelineMetadataColumn;
        
        private boolean isScrolling = false;
        /**
         * Starts at -1 so the first onScroll normally sees a different view type and sets the
         * label.
         */
        private int previousViewType = -1;
        
        public TimelineScrollListener(String timelineMetadataColumn) {
            this.timelineMetadataColumn = timelineMetadataColumn;
        }

        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            int firstVisibleItem = listView.getFirstVisiblePosition();
            boolean wasScrolling = isScrolling;
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Scroll is over
                isScrolling = false;
            break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                    // Scroll started
                    isScrolling = true;
                break;
            default:
                break;
            }
            // The label is refreshed only when the state flips: touching or flinging shows the
            // bucket, going idle hides it.
            if (wasScrolling != isScrolling) {
                updateView(firstVisibleItem);
            }
            if (android.os.Build.VERSION.SDK_INT < 11) {
                // The end check compares the first visible position with count minus visible
                // items; for example 100 items with 12 visible match when the first visible
                // position is 88.
                if (isScrolling && 
                    scrollState == OnScrollListener.SCROLL_STATE_FLING &&
                    (firstVisibleItem == 0 || 
                    listView.getFirstVisiblePosition() == listView.getCount()-countVisibleItems(listView))) {
                    // Flinging to the beginning or the end of the list:
                    // treat it as the end of the scroll and update the view.
                    isScrolling = false;
                    updateView(firstVisibleItem);
                }
            }
        }

        /**
         * Inclusive count of positions, so first 10 and last 21 give 12.
         */
        private int countVisibleItems(AbsListView listView) {
            return listView.getLastVisiblePosition()-listView.getFirstVisiblePosition()+1; 
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // A section change at the top, such as from a folder row to a media row, refreshes the
            // label even when idle; otherwise it refreshes only while scrolling.
            if(fulldataAdapter.getItemViewType(firstVisibleItem) != previousViewType) {
                previousViewType = fulldataAdapter.getItemViewType(firstVisibleItem);
                updateView(firstVisibleItem);
            } else if (isScrolling) {
                updateView(firstVisibleItem);
            }
        }
        
        /**
         * While idle the label is hidden; while scrolling it is shown unless the top item belongs
         * to the folders adapter.
         */
        private void updateView(int pivot) {
            // Show the bucket view container
            if (!isScrolling) {
                showBucketViewContainer(false);
            } else {
                showBucketViewContainer(
                        !(fulldataAdapter.getAdapterContainginItem(pivot) instanceof FoldersAdapter));
            }

            // Update the bucket date label
            long itemId = fulldataAdapter.getItemId(pivot);
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId,
                    controller.getDataTable());
            if (item != null) {
                // getColIndexOrThrow throws if the timeline column is missing from the tuple.
                Long orderDate = item.getLongField(item.getColIndexOrThrow(timelineMetadataColumn));

                // A new bucket is built only when the date leaves the current one, so scrolling
                // within one period keeps the same label object.
                if (!belongToCurrentBucket(orderDate)) {
                    currentBucket = new TimeframeBucket(localization, orderDate);
                }
                bucketView.setText(currentBucket.getLabel().toUpperCase());
            }
        }
        
        private void showBucketViewContainer(boolean show) {
            bucketView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Bounds are exclusive: a date equal to the bucket's start or end counts as outside and
         * builds a new bucket.
         */
        private boolean belongToCurrentBucket(long date) {
            return currentBucket != null && date > currentBucket.getStart()
            && date < currentBucket.getEnd();
        }
    }
}
