package com.gallavio.android.activities;

import com.gallavio.androidsync.R;

/**
 * The open item screen of a file (screen OPEN_ITEM_SCREEN_ID for the files source): the file type's
 * icon, the details and the play control, which opens the file in another app (downloading it first
 * when it is only in the cloud). Its action bar stays visible.
 */
public class AndroidOpenFileScreen extends AndroidOpenItemScreen {

    @Override
    protected int getLayoutId() {
        return R.layout.actopenfile;
    }
}
