/*
 * Backs the sync settings screen using views from its layout plus a bandwidth saver view added at
 * run time. onCreate fills every control from the configuration and the current log level, and
 * remembers the roaming status it loaded. onPause compares the controls with what was loaded,
 * writes back only the changed bandwidth and roaming settings, saves the configuration every time,
 * and reinitializes the log when its level changed. The SyncSettingsScreen methods map each
 * setting between its view and the integer codes the configuration uses.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.BandwidthSaverSettingView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * The sync settings (screen SETTINGS_SCREEN_ID): the bandwidth saver, the roaming saver
 * (connections allowed or blocked while roaming), the analytics opt-in (only with a monitor
 * framework) and the log level. The settings are loaded from the configuration when the screen
 * opens and saved when it is left. The extra "layout" names a section to scroll to (e.g. the
 * roaming one).
 */
public class AndroidSyncSettingsScreen extends BasicActivity implements SyncSettingsScreen {

    /**
     * Roaming saver codes shared with the configuration: a checked box means 1 and an unchecked
     * box means 2.
     */
    private static final int ROAMING_CONNECTIONS_ALLOWED = 1;
    private static final int ROAMING_CONNECTIONS_BLOCKED = 2;

    private Configuration configuration;
    private LinearLayout items;
    private BandwidthSaverSettingView bandwidthSaverSetting;
    private CheckBox roamingCheckBox;
    private CheckBox capptainCheckBox;
    private Spinner logLevelSpinner;

    /**
     * The roaming status last loaded or saved; onPause writes and announces the setting only when
     * the check box differs from it.
     */
    private int originalRoamingStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsyncsettings);
        AppInitializer appInitializer = AppInitializer.i(this);
        configuration = appInitializer.getConfiguration();
        items = (LinearLayout) findViewById(R.id.settings_layitems);
        roamingCheckBox = (CheckBox) findViewById(R.id.settings_chkroaming);
        capptainCheckBox = (CheckBox) findViewById(R.id.settings_chkcapptain);
        logLevelSpinner = (Spinner) findViewById(R.id.settings_spiloglevel);

        // The item container is cleared before the bandwidth saver view is added, so exactly one
        // such view sits in it.
        removeAllItems();
        createBandwidthSaverSetting(appInitializer.getCustomization().getBandwidthSaverLargeItemCheckBoxEnabled());
        bandwidthSaverSetting.loadSettings(configuration, false);
        originalRoamingStatus = configuration.getRoamingSaverStatus();
        setRoamingMode(originalRoamingStatus);
        // Without a monitor framework, the analytics check box is hidden.
        if (!appInitializer.getCustomization().isMonitorFrameworkEnabled()) {
            hideCapptainSettings();
        }
        // The log level number is used directly as the spinner position, so the spinner's entries
        // must be listed in level order.
        setViewLogLevel(Log.getLogLevel());

        // With no "layout" extra, the View.NO_ID default makes findViewById return null, so no
        // scrolling happens.
        final View section = findViewById(getIntent().getIntExtra("layout", View.NO_ID));
        if (section != null) {
            final ScrollView scroll = (ScrollView) findViewById(R.id.settings_scroll);
            // Posted to the scroll view so that it runs after layout, once the section has a
            // position; section.getTop() is relative to the section's parent.
            scroll.post(new Runnable() {
                public void run() {
                    scroll.scrollTo(0, section.getTop());
                }
            });
        }
    }

    /**
     * Leaving the screen saves what changed; a change of the roaming saver is told on the bus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bandwidthSaverSetting.hasChanges()) {
            bandwidthSaverSetting.saveSettings(configuration);
            // Reloaded right after saving, so the view reflects the stored values.
            bandwidthSaverSetting.loadSettings(configuration, false);
        }
        if (getRoamingStatus() != originalRoamingStatus) {
            // Updated before the message is sent, so a later pause with no new change sends no
            // second message.
            originalRoamingStatus = getRoamingStatus();
            configuration.setRoamingSaverStatus(originalRoamingStatus);
            Configuration.ConfigurationChangeMessage message = configuration.new ConfigurationChangeMessage();
            message.setType(5);
            // Sent only after the new status is set in the configuration, so receivers reading the
            // configuration see it.
            BusService.sendMessage(message);
        }
        // Saved on every pause, whether or not anything changed.
        configuration.save();
        if (getViewLogLevel() != Log.getLogLevel()) {
            // Reinitialized with the same appender, so only the level changes.
            Log.initLog(Log.getAppender(), getViewLogLevel());
        }
    }

    // --------------------------------------------------------------- SyncSettingsScreen

    public SettingsUIItem createBandwidthSaverSetting(boolean hasLargeFileCheckbox) {
        // The view itself asks the customization whether the large item check box is offered
        bandwidthSaverSetting = new BandwidthSaverSettingView(this);
        items.addView(bandwidthSaverSetting);
        return bandwidthSaverSetting;
    }

    public void removeAllItems() {
        items.removeAllViews();
    }

    public int getBandwidthSaverStatus() {
        return bandwidthSaverSetting.getBandwidthSaverStatus();
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwidthSaverSetting.getBandwidthSaverLargeItemCheckBoxStatus();
    }

    public int getRoamingStatus() {
        return roamingCheckBox.isChecked() ? ROAMING_CONNECTIONS_ALLOWED : ROAMING_CONNECTIONS_BLOCKED;
    }

    public void setRoamingMode(int roamingMode) {
        roamingCheckBox.setChecked(roamingMode == ROAMING_CONNECTIONS_ALLOWED);
    }

    public void hideRoamingSection() {
        findViewById(R.id.settingsadvanced_layroaming).setVisibility(View.GONE);
    }

    public int getCapptainStatus() {
        // 1 means checked and 0 means not; setCapptainStatus treats any nonzero value as checked.
        return capptainCheckBox.isChecked() ? 1 : 0;
    }

    public void setCapptainStatus(int status) {
        capptainCheckBox.setChecked(status != 0);
    }

    public void hideCapptainSettings() {
        capptainCheckBox.setVisibility(View.GONE);
    }

    public void setViewLogLevel(int viewLogLevel) {
        logLevelSpinner.setSelection(viewLogLevel);
    }

    public int getViewLogLevel() {
        return logLevelSpinner.getSelectedItemPosition();
    }

    public void hideLogsSection() {
        findViewById(R.id.settings_laylogs).setVisibility(View.GONE);
    }

    /**
     * The screen has no send log command: the log has nowhere to be sent.
     */
    public void enableSendLogCommand(boolean enabled) {
    }

    /**
     * Empty for the same reason: there is no send log view to hide.
     */
    public void hideSendLogCommand() {
    }

    public int getScreenId() {
        return Controller.SETTINGS_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
