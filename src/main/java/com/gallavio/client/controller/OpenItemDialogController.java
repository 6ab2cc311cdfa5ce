package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * This is the controller for a `Open item` related dialog screen.
 */
public class OpenItemDialogController {
    
    /**
     * Identifies this class in log output.
     */
    private static final String TAG_LOG = OpenItemDialogController.class.getSimpleName();

    protected Vector<Long> itemsIds;
    protected SourcePlugin sourcePlugin;
    protected Screen screen;
    protected Controller controller;
    protected DisplayManager displayManager;
    protected Localization localization;
    
    /**
     * Null until set, meaning no action runs when an option completes.
     */
    private Runnable optionCompletedAction = null;
    
    protected OpenItemScreenController openItemScreenController = null;
    
    
    public OpenItemDialogController(Vector<Long> itemsIds,
            SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        
        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }
    
    /**
     * Return the options present in the More dropdown
     *
     * @return a list of ShareDialogOption or null
     */
    protected ShareDialogOption[] getDropdownShareOptions() {
        // Returns null here, meaning there are no dropdown options; subclasses that offer options
        // override this.
        return null;
    }
    
    /**
     * Return the action to execute upon successful completion of the option
     *
     * @return the action to execute upon successful completion of the option, or null
     */
    protected Runnable getOptionCompletedAction() {
        return optionCompletedAction;
    }
    
    /**
     * Set the action to execute upon successful completion of the option. This action
     * will be executed by the run method of the Runnable object
     *
     * @param optionCompletedAction the action to execute upon successful completion
     */
    protected void setOptionCompletedAction(Runnable optionCompletedAction) {
        this.optionCompletedAction = optionCompletedAction;
    }
    
    /**
     * The owning screen controller; stays null until this is called.
     */
    public void setOwner(OpenItemScreenController openItemScreenController) {
        this.openItemScreenController = openItemScreenController;
    }

    public OpenItemScreenController getOwner() {
        return openItemScreenController;
    }
}
