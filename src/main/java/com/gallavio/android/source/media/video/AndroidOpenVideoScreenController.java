/*
 * Controller for opening a video item. It supplies AndroidOpenItemScreen as the screen class that
 * the inherited OpenVideoScreenController logic opens.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenVideoScreenController;
import com.gallavio.client.ui.OpenItemScreen;

/**
 * Controller to open videos
 */
public class AndroidOpenVideoScreenController extends OpenVideoScreenController {

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }
}
