/*
 * Shows the debug tool options as a plain list and passes the tapped option to its screen
 * controller. onCreate sets the layout and list listener, then builds the controller from the app
 * initializer's global controller and calls initScreen. setOptions replaces the list adapter, and
 * the action-bar home item acts as back.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.android.controller.AndroidDebugToolScreenController.DebugToolOption;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * The android implementation of the Debug Tool screen 
 *
 */
public class AndroidDebugToolScreen extends BasicActivity implements Screen {

    private ListView optionsList;
    private AndroidDebugToolScreenController controller;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actdebugtool);
        optionsList = (ListView)findViewById(R.id.actdebugtool_list);
        // The listener reads the controller field when a tap happens. The field is assigned only
        // later in onCreate, so taps work only once that assignment has run.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter is built from DebugToolOption values in
                // setOptions.
                DebugToolOption option = (DebugToolOption)optionsList.getItemAtPosition(position);
                controller.optionSelected(option);
            }
        });

        AppInitializer appInitializer = AppInitializer.i(this);
        // The screen controller receives this activity and the shared global controller from the
        // app initializer.
        controller = new AndroidDebugToolScreenController(this, appInitializer.getController());
        controller.initScreen();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.DEBUG_TOOL_ID;
    }
    
    /**
     * Each call installs a new ArrayAdapter, so the list shows exactly the given options.
     * simple_list_item_1 shows each option's toString text.
     */
    public void setOptions(Vector<DebugToolOption> options) {
        ListAdapter adapter = new ArrayAdapter<DebugToolOption>(this,
                android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // "Back/End Home" menu item from actionbar
            case android.R.id.home: {
                // The action-bar home button is routed to the normal back handling and always
                // reported as handled.
                onBackPressed();
                handled = true;
                break;
            }
            default: {
                // Any other menu item goes to the base activity, which decides whether it is
                // handled.
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }
}
