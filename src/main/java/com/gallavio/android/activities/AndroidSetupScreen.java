/*
 * Builds the first-sync setup screen with one check box per source that the source plugin manager
 * reports as enabled and working, all checked to start with. The sources and their check boxes are
 * kept in two parallel vectors. On continue, the checked sources are handed in list order to
 * AndroidSetupScreenController.setupCompleted. The controller is created in onCreate and is told
 * of each resume, pause and destroy of the activity.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSetupScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SetupScreen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The setup shown once after the first login: the user picks the sources whose local items are
 * imported and backed up by a first sync (all of them to begin with), then goes on to the home
 * screen through AndroidSetupScreenController.
 */
public class AndroidSetupScreen extends BasicActivity implements SetupScreen {

    /**
     * Parallel to sourceChecks: element i of each belongs to the same source, so both vectors must
     * always be appended together.
     */
    private final Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
    private final Vector<CheckBox> sourceChecks = new Vector<CheckBox>();

    private AndroidSetupScreenController setupScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = AppInitializer.i(this).getController();
        // Created before the click listener is set, so the handler and the lifecycle methods
        // always find it assigned.
        setupScreenController = new AndroidSetupScreenController(this, controller);
        setContentView(R.layout.actsetup);

        LinearLayout sourcesLayout = (LinearLayout) findViewById(R.id.setup_laysources);
        Enumeration<SourcePlugin> working = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (working.hasMoreElements()) {
            SourcePlugin source = working.nextElement();
            CheckBox check = new CheckBox(this);
            check.setText(source.getLabel());
            check.setChecked(true);
            sourcesLayout.addView(check);
            sources.addElement(source);
            sourceChecks.addElement(check);
        }

        findViewById(R.id.setup_btncontinue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vector<SourcePlugin> selected = new Vector<SourcePlugin>();
                // Example: with three sources and the second unchecked, selected holds the first
                // and the third. With no working sources, selected is empty and is still passed
                // on.
                for (int i = 0; i < sources.size(); i++) {
                    if (sourceChecks.elementAt(i).isChecked()) {
                        selected.addElement(sources.elementAt(i));
                    }
                }
                setupScreenController.setupCompleted(selected);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is resumed after the activity's own resume handling.
        setupScreenController.onResume(this);
    }

    @Override
    protected void onPause() {
        // The controller hears of the pause before the activity's own pause handling, the reverse
        // of the order in onResume.
        setupScreenController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity is torn down.
        setupScreenController.onDestroy();
        super.onDestroy();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.SETUP_SCREEN_ID;
    }
}
