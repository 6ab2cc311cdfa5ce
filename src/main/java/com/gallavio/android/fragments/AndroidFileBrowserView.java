package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.FileBrowserView;

import java.io.File;

/**
 * A fragment that implements the
 * {@link FileBrowserView} interface. It shows the current path and a list
 * of entries; item clicks and back navigation are handled by its controller.
 */
public class AndroidFileBrowserView extends BasicFragment
        implements FileBrowserView {
    
    private AndroidFileBrowserViewController fileBrowserViewController;
    
    private TextView pathTextView;
    private TextView emptyTextView;
    private ListView listView;
    private ListAdapter listAdapter;
    private Localization localization;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so the controller and adapter
        // built here outlive the recreated views.
        setRetainInstance(true);
        
        AppInitializer appInitializer = AppInitializer.i(getContainerActivity());
        localization = appInitializer.getLocalization();
        // Built through the overridable factory, so subclasses get their own controller type here
        // and every later lookup returns it.
        fileBrowserViewController = createFileBrowserViewController(appInitializer.getController());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View mainView = inflater.inflate(R.layout.frafilebrowser, container, false);
        
        pathTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_path);
        emptyTextView = (TextView) mainView.findViewById(R.id.frafilebrowser_emptyview);

        listView = (ListView) mainView.findViewById(R.id.frafilebrowser_list);
        
        // The empty view is shown by the list itself whenever the adapter has no items or is null.
        listView.setEmptyView(emptyTextView);
        
        // Perform additional initializations
        listView.setOnItemClickListener(fileBrowserViewController);
        
        // Reattaches an adapter set before the view existed or kept across a recreation; null
        // leaves the list empty.
        listView.setAdapter(listAdapter);

        // Runs after the views and listeners are wired, so the controller can immediately set the
        // path, empty text and adapter.
        fileBrowserViewController.init();
        
        return mainView;
    }

    /**
     * Subclasses override this to supply a specialised controller; it runs once, from onCreate.
     */
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileBrowserViewController(this, controller);
    }

    public AndroidFileBrowserViewController getFileBrowserViewController() {
        return fileBrowserViewController;
    }

    /**
     * Set the path of the current folder.
     *
     * @param path the current path
     */
    public void setPath(String path) {
        // Before onCreateView the text view is null and the path is dropped, not stored.
        if (pathTextView != null) {
            pathTextView.setText(path);
        }
    }

    /**
     * Set the text to be displayed when an empty folder is being shown.
     *
     * @param emptyViewText the text to show
     */
    public void setEmptyViewText(String emptyViewText) {
        if (emptyTextView != null) {
            emptyTextView.setText(emptyViewText);
        }
    }

    /**
     * Return the File associated to the current folder, so that the real
     * file (with all its properties) can be addressed.
     * 
     * @return the File object for the folder being shown
     */
    public File getCurrentFolder() {
        // Returns null if called before onCreate has created the controller.
        return (fileBrowserViewController != null)
               ? fileBrowserViewController.getCurrentFolder()
               : null;
    }
    
    /**
     * The adapter is kept so onCreateView can attach it when the list is (re)created.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        
        if (listView != null) {
            listView.setAdapter(listAdapter);
        }        
    }
    
    /**
     * Lets the controller handle the 'back' button.
     *
     * @return the controller's result, or false if there is no controller
     */
    public boolean onBackPressed() {
        return (fileBrowserViewController != null) ? fileBrowserViewController.onBackPressed() : false;
    }    
}
