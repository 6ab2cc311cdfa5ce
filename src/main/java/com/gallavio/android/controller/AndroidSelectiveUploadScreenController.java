/*
 * Android side of the selective upload screen. The controller acts as a FragmentGenerator that
 * knows a single fragment id, SELECTIVE_UPLOAD_FRAGMENT_ID. showWidgetPlatform asks FragmentHelper
 * to show that id, with this controller passed in as the generator. createFragment builds the
 * widget from the source plugin, and getFragmentUniqueId gives its tag. Thumbnails are made with
 * AndroidCreateThumbnailsTask.
 */
package com.gallavio.android.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateThumbnailsTask;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController implements FragmentGenerator{

    private static final String TAG_LOG = AndroidSelectiveUploadScreenController.class.getSimpleName();

    /** This id represents a unique identifier of the source selective upload fragment.
     *  It is used to identify the fragment uniquely if and only if a single fragment of
     *  the same type is present.
     */
    private static final int SELECTIVE_UPLOAD_FRAGMENT_ID = 1000;

    public AndroidSelectiveUploadScreenController(SelectiveUploadScreen screen, Controller controller, SourcePlugin plugin) {
        super(screen, controller, plugin);
    }

    @Override
    public Fragment createFragment(int fragmentId) {
        Fragment fragment = null;
        // Any other id is logged and yields null.
        if (fragmentId == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            Widget selectiveUploadWidget = sourcePlugin.createSourceSelectiveUploadWidget();
            fragment = (Fragment) selectiveUploadWidget;
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find a fragment for id " + fragmentId);
            }
        }
        return fragment;
    }

    @Override
    public String getFragmentUniqueId(int fragmentId) {
        String fragmentUid = null;
        if (fragmentId == SELECTIVE_UPLOAD_FRAGMENT_ID) {
            // The tag is the canonical name of the plugin's selective upload widget class, so it
            // does not change when the activity is recreated. It matches
            // getFragmentUniqueId(Fragment) only when the created fragment's runtime class is
            // exactly that class.
            fragmentUid = sourcePlugin.getSelectiveUploadWidgetClass().getCanonicalName();
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find a fragment for id " + fragmentId);
            }
        }

        return fragmentUid;
    }

    @Override
    public String getFragmentUniqueId(Fragment fragment) {
        return fragment != null ? fragment.getClass().getCanonicalName() : null;
    }
    
    @Override
    protected CreateThumbnailsTask createThumbnailsTask(Table itemsTable, Tuple item, SourcePlugin sourcePlugin) {
        // The table, item and plugin are passed unchanged to the Android thumbnail task.
        return new AndroidCreateThumbnailsTask(itemsTable, item, sourcePlugin);
    }

    @Override
    protected Widget showWidgetPlatform() {
        // The screen must itself be a FragmentActivity for this cast to succeed.
        FragmentActivity container = (FragmentActivity) screen;
        // The widget returned is whatever fragment FragmentHelper shows for
        // SELECTIVE_UPLOAD_FRAGMENT_ID, cast to Widget.
        Fragment newFragment = FragmentHelper.showFragment(SELECTIVE_UPLOAD_FRAGMENT_ID, this, container);
        return (Widget)newFragment;
    }

}
