/*
 * Supplies the Android item screen class to the generic picture screen controller, so opened
 * pictures appear in AndroidOpenItemScreen.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.ui.OpenItemScreen;

public class AndroidOpenPictureScreenController extends OpenPictureScreenController {

    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }

}
