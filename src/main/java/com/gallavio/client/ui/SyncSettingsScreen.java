package com.gallavio.client.ui;

/**
 * API for the Settings Screen.
 */
public interface SyncSettingsScreen extends Screen {

    /**
     * Set enabled or disabled the send log command; when it is enabled the
     * send log command is shown, when it's disabled it is not shown
     * @param enabled
     */
    public void enableSendLogCommand(boolean enabled);
    
    /**
     * Hide Send Log command.
     */
    public void hideSendLogCommand();

    /**
     * Hide logs section.
     */
    public void hideLogsSection();

    /**
     * Create a bandwidth saver option.
     * @return the Bandwidth Saver setting.
     */
    public SettingsUIItem createBandwidthSaverSetting(boolean hasLargeFileCheckbox);

    /**
     * Remove all items from the screen.
     */
    public void removeAllItems();

    /**
     * Get the Bandwidth Saver status.
     * @return the user Bandwitdh Saver status.
     */
    public int getBandwidthSaverStatus();
    /**
     * Get the Bandwidth Saver large item checkbox status.
     * @return the user Bandwidth Saver large item checkbox status.
     */
    public boolean getBandwidthSaverLargeItemCheckBoxStatus();

    /**
     * Get the Capptain status.
     * @return the user's status.
     */
    public int getCapptainStatus();

    /**
     * Set the Capptain status for the user
     */
    public void setCapptainStatus(int status);

    /**
     * Hide the Capptain settings
     */
    public void hideCapptainSettings();

    /**
     * Set the view log level
     * @param viewLogLevel
     */
    public void setViewLogLevel(int viewLogLevel);

    /**
     * Get the view log level
     * @return viewLogLevel
     */
    public int getViewLogLevel();

    /**
     * Get the roaming status.
     * @return the user roaming status.
     */
    public int getRoamingStatus();

    /**
     * Set the view roaming status.
     * @param setRoamingMode
     */
    public void setRoamingMode(int setRoamingMode);

    /**
     * Hides the roaming controls, so getRoamingStatus and setRoamingMode then act on a section the
     * user cannot see. Callers use it together with the other hide methods to remove settings that
     * do not apply.
     */
    public void hideRoamingSection();

}
