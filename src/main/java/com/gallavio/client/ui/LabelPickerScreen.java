package com.gallavio.client.ui;

/**
 * Implement this screen if you want to show a list of label to the user
 * and you would like to return the choice that the user made on the results
 * dispatcher.
 *
 * You must create a LabelPickerResultReceiver and implement all the callbacks.
 * This dispatcher will be use by the label screen to return the data to the
 * calling screen.
 *
 */
public interface LabelPickerScreen extends Screen {
    /**
     * Parameter passed to indicate that an existing label has been chosen
     */
    public static final String RESULT_LABEL_SELECTED = "RESULT_LABEL_SELECTED";

    /**
     * Parameter passed to indicate that a new label should be created
     */
    public static final String RESULT_CREATE_NEW_LABEL = "RESULT_CREATE_NEW_LABEL";

}
