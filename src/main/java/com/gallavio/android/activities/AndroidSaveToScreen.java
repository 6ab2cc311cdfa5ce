package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AndroidSaveToFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;

import java.io.File;

/**
 * The save-to screen (screen SAVE_TO_SCREEN_ID), started for a result by the screen whose items are
 * saved: it hosts the device folder browser of the source (extra "SOURCE_PLUGIN_ID_PARAM"), and
 * saves into the folder shown, which the source remembers for the next time. The result goes back
 * to that screen, which hands it to its SaveToResultReceiver through {@link #handleResult}.
 */
public class AndroidSaveToScreen extends BasicFragmentActivity implements Screen {

    private static final String RESULT_DIRECTORY = "DIRECTORY";

    private AndroidSaveToFileBrowserView browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsaveto);
        final int sourceId = getIntent().getIntExtra(AndroidDisplayManager.PARAM_SOURCE_PLUGIN_ID, -1);

        // Leaving the screen in any other way cancels
        setResult(RESULT_CANCELED, createResult());

        if (savedInstanceState == null) {
            browser = new AndroidSaveToFileBrowserView();
            Bundle args = new Bundle();
            args.putInt(AndroidDisplayManager.PARAM_SOURCE_PLUGIN_ID, sourceId);
            browser.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.common_fragmentcontainer, browser).commit();
        } else {
            browser = (AndroidSaveToFileBrowserView) getSupportFragmentManager()
                    .findFragmentById(R.id.common_fragmentcontainer);
        }

        findViewById(R.id.saveto_btnsave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                File directory = browser.getCurrentFolder();
                // The storages list is the browser's root folder "/", not a folder to save into
                if (directory != null && directory.getParent() != null) {
                    SourcePlugin sourcePlugin = AppInitializer.i(AndroidSaveToScreen.this)
                            .getSourcePluginManager().getSource(sourceId);
                    MediaSourcePluginConfig config = (MediaSourcePluginConfig) sourcePlugin.getConfig();
                    config.setLastSaveToLocation(directory.getPath());
                    config.save();
                    setResult(RESULT_OK, createResult().putExtra(RESULT_DIRECTORY, directory.getPath()));
                    finish();
                }
            }
        });
    }

    /**
     * Back climbs the folder tree first.
     */
    @Override
    public void onBackPressed() {
        if (browser == null || !browser.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private Intent createResult() {
        return new Intent().putExtra(AndroidLabelPickerScreen.RESULT_SCREEN_ID, getScreenId());
    }

    /**
     * Hands a result of this screen to the receiver: the folder chosen, or null on a cancel.
     *
     * @param data the result data of a screen started for a result from the parent
     * @param parent the screen that started the save-to screen
     * @return false if the data does not come from this screen
     */
    public static boolean handleResult(Intent data, SaveToResultReceiver receiver, Screen parent) {
        if (data == null || data.getIntExtra(AndroidLabelPickerScreen.RESULT_SCREEN_ID, -1) != Controller.SAVE_TO_SCREEN_ID) {
            return false;
        }
        String directory = data.getStringExtra(RESULT_DIRECTORY);
        receiver.receiveSaveToResult(directory != null ? new File(directory) : null, parent);
        return true;
    }

    public int getScreenId() {
        return Controller.SAVE_TO_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
