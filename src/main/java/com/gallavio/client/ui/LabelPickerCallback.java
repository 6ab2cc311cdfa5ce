/*
 * Single-method callback that receives the Label the user picked.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

public interface LabelPickerCallback {
    void onLabelSelected(Label label);
}
