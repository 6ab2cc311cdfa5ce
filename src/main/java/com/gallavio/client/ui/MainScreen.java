package com.gallavio.client.ui;

import com.gallavio.client.ui.view.FullSourceViewContainer;

public interface MainScreen extends Screen, FullSourceViewContainer {
    /**
     * Show a string of text near the icon at the position specified. This method
     * is supposed to be used to show a balloon with information about the icon
     * and/or how to use it.
     * @param iconId the id of the icon
     * @param text the text to be shown with the icon
     */
    public void showBalloonHelp(int iconId, String text);

    /**
     * Variant that anchors the balloon to a widget instead of an icon id.
     */
    public void showBalloonHelp(Widget iconWidget, String text);

    /**
     * Hide the currently showing balloon with help.
     */
    public void hideBalloonHelp();

    /**
     * Checks if is the help balloon is visible
     * @return true or false
     */
    public boolean isBalloonHelpVisible();

    /*
     * Update the ui based on the sync status:
     * if a synchronization is going on display the progress indicator icon on the screen;
     * otherwise remove the progress indicator icon (if present on the screen).
     */
    public void updateSyncInProgressIndicator();

    /**
    * Close the screen.
    */
    public void close();

    /**
     * Shows the prompt inviting the user to rate the app.
     */
    public void showInvitationToRate();

    /**
     * Sets the text shown as the screen title.
     */
    void setTitle(String title);

    /**
     * Show an indicator of pending errors.
     * @param pendingError whether there are pending errors
     */
    void setPendingError(boolean pendingError);
}
