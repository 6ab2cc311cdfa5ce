package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Thin layer over the dialogs of the DisplayManager.
 */
public class DialogController {

    protected final DisplayManager displayManager;

    private final Controller controller;

    public DialogController(DisplayManager displayManager, Controller controller) {
        this.displayManager = displayManager;
        this.controller = controller;
    }

    /**
     * Asks the user to pick one of the options. Each option learns the id of the dialog, so that
     * picking it dismisses the dialog.
     */
    public void promptSelection(Screen screen, String question, DialogOption[] options, int defaultValue) {
        // The dialog id exists only once the dialog is up, so the options learn it after it is
        // shown.
        int dialogId = displayManager.promptSelection(screen, question, options, defaultValue);
        for (DialogOption option : options) {
            option.setDialogId(dialogId);
        }
    }

    /**
     * Shows a message with a single OK button.
     */
    public void showOkDialog(Screen screen, String message) {
        // The button label comes from the "dialog_ok" localization key.
        displayManager.showOkDialog(screen, message, controller.getLocalization().getLanguage("dialog_ok"));
    }

    /**
     * A dialog option running the given action when it is picked.
     */
    public static class RunnableDialogOption extends DialogOption {

        private final Runnable action;

        public RunnableDialogOption(DisplayManager dm, Screen screen, String description, int value,
                Runnable action) {
            super(dm, screen, description, value);
            this.action = action;
        }

        @Override
        public void onClick() {
            // DialogOption's own onClick is not called, so a null action makes picking do nothing
            // here.
            if (action != null) {
                action.run();
            }
        }
    }
}
