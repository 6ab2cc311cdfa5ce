package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SelectiveUploadScreen;

/**
 * The selective upload screen (screen SELECTIVE_UPLOAD_SCREEN_ID) of a source (extra
 * "SOURCE_PLUGIN_ID_PARAM"): it hosts the source's selective upload fragment, which lists the local
 * items not yet uploaded, in multi-select. The action mode selects all or none, and the upload
 * button uploads the selected items through the AndroidSelectiveUploadScreenController.
 */
public class AndroidSelectiveUploadScreen extends BasicFragmentActivity implements SelectiveUploadScreen {

    private AndroidSelectiveUploadScreenController controller;
    private View progressBar;
    private Button uploadButton;
    private ActionMode actionMode;
    private boolean selectAllEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actselectiveupload);
        progressBar = findViewById(R.id.selectiveupload_progress);
        uploadButton = (Button) findViewById(R.id.selectiveupload_btnupload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.uploadSelectedItems();
            }
        });

        AppInitializer appInitializer = AppInitializer.i(this);
        SourcePlugin sourcePlugin = appInitializer.getSourcePluginManager()
                .getSource(getIntent().getIntExtra(AndroidDisplayManager.PARAM_SOURCE_PLUGIN_ID, -1));
        controller = new AndroidSelectiveUploadScreenController(this, appInitializer.getController(), sourcePlugin);
        controller.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume(this);
    }

    /**
     * The items are picked in multi-select from the start, once the fragment has made its view.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (actionMode == null) {
            controller.setMultiSelectEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        controller.onBackPressed();
    }

    // --------------------------------------------------------------- SelectiveUploadScreen

    public SelectiveUploadScreenController getController() {
        return controller;
    }

    public void setVisibilityOfProgressBar(final boolean vis) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(vis ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setSelectAllEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                selectAllEnabled = enabled;
                updateActionBarActions();
            }
        });
    }

    public int getScreenId() {
        return Controller.SELECTIVE_UPLOAD_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }

    // --------------------------------------------------------------- Multi-select

    /**
     * @return the multi-select action mode, or null when not in multi-select
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Starts or ends the multi-select action mode.
     */
    public void enableMultiselectMode(boolean enable) {
        if (enable && actionMode == null) {
            actionMode = startActionMode(new SelectionCallback());
        } else if (!enable && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Shows "select all" while some items are not selected and "select none" otherwise, and
     * enables the upload button while some are.
     */
    public void updateActionBarActions() {
        setDoneButtonEnable(controller.areSomeItemsFromScreenSelected());
        if (actionMode != null) {
            boolean allSelected = controller.areAllItemsFromScreenSelected();
            actionMode.getMenu().findItem(R.id.menuid_multiselect_selectall).setVisible(selectAllEnabled && !allSelected);
            actionMode.getMenu().findItem(R.id.menuid_multiselect_selectnone).setVisible(allSelected);
        }
    }

    public void updateActionBarTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (title == null) {
                    return;
                }
                if (actionMode != null) {
                    actionMode.setTitle(title);
                } else {
                    getSupportActionBar().setTitle(title);
                }
            }
        });
    }

    public void setDoneButtonEnable(boolean enable) {
        uploadButton.setEnabled(enable);
    }

    private class SelectionCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selectiveupload_source, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuid_multiselect_selectall:
                    controller.selectAllItems();
                    break;
                case R.id.menuid_multiselect_selectnone:
                    controller.unselectAllItems();
                    break;
                default:
                    return false;
            }
            updateActionBarActions();
            return true;
        }

        /**
         * Closing the action mode leaves multi-select and drops the selection.
         */
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            controller.setMultiSelectEnabled(false);
            setDoneButtonEnable(false);
        }
    }
}
