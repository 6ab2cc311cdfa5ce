package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * A choice in a selection dialog; run() executes when the user picks it and then calls onClick.
 */
public class DialogOption implements Runnable {

    protected int value = 0;
    protected boolean chosen = false;
    /**
     * Stays at -1 until setDialogId is called; while it is -1, run() never dismisses the dialog.
     */
    protected int dialogId = -1;

    private boolean dark = false;
    private boolean critical = false;
    private boolean enabled = true;
    private boolean dismissOnClick = true;

    protected DisplayManager displayManager;
    protected String description;
    protected Screen screen;

    /**
     * @param dm the display manager
     * @param screen the screen to which this option belongs
     * @param description the description of the option
     * @param value the value of the option
     */
    public DialogOption(DisplayManager dm, Screen screen, String description, int value) {
        displayManager = dm;
        this.description = description;
        this.value  = value;
        this.screen = screen;
    }
    /**
     * @param dm the display manager
     * @param screen the screen to which this option belongs
     * @param description the description of the option
     * @param value the value of the option
     * @param dismissOnClick true if the dialog has to be dismissed automatically after the click
     */
    public DialogOption(DisplayManager dm, Screen screen, String description, int value, boolean dismissOnClick) {
        displayManager = dm;
        this.description = description;
        this.value  = value;
        this.screen = screen;
        this.dismissOnClick = dismissOnClick;
    }


    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }

    public int getDialogId() {
        return dialogId;
    }

    public void run() {
        // With dismissOnClick false the dialog stays open, and an onClick override has to dismiss
        // it.
        if(dialogId != -1 && dismissOnClick) {
            displayManager.dismissSelectionDialog(screen, dialogId);
        }
        // chosen is set before onClick, so an override already sees isChosen() as true.
        chosen = true;
        // The default onClick does nothing, so subclasses add their own behavior by overriding it.
        onClick();
    }

    public boolean isChosen() {
        return chosen;
    }
    
    /**
     * onClick function called AFTER executing the run operation
     * It's used in case of dismissOnClick = false because in this case, the dismiss must be done by the override of this method
     */
    public void onClick() {
    }
    
    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
