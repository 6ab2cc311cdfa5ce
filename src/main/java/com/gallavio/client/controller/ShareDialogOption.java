package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Dialog option for the dialog that prompts to pick a destination for the
 * share operation
 */
public class ShareDialogOption extends DialogOption {

    /**
     * Destination this option stands for, so the picked entry can be mapped back to the service to
     * share with.
     */
    private Service service;

    public ShareDialogOption(DisplayManager dm, Screen dialog, String description, int value, Service service) {
        super(dm, dialog, description, value);
        this.service = service;
    }
    
    public Service getService() {
        return service;
    }
}
