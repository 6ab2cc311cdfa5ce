/*
 * Receives a label picker's outcome: an existing label with the picker screen, a new label name
 * with the picker screen, or a cancellation.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

public interface LabelPickerResultReceiver {
    void labelPickerResultLabelSelected(Label label, Screen labelPickerScreen);
    void labelPickerResultCreateNewLabel(String labelName, Screen labelPickerScreen);
    void labelPickerResultCancelled();
}
