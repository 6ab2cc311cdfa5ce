/*
 * Supplies the Android screen class for opening file items and reports the action bar as not
 * hidable, overriding the shared open-file controller.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidOpenFileScreen;
import com.gallavio.client.controller.OpenFileScreenController;
import com.gallavio.client.ui.OpenItemScreen;

public class AndroidOpenFileScreenController extends OpenFileScreenController {

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenFileScreen.class;
    }

    @Override
    public boolean isActionBarHidable() {
        return false;
    }

}
