package com.gallavio.android.activities;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.gallavio.client.ui.Widget;

/**
 * Base of the fragments that a screen hosts as widgets (the source views, the summary, the file
 * browser). The container of the widget is the activity that hosts the fragment.
 */
public class BasicFragment extends SherlockFragment implements Widget {

    /**
     * @return the activity hosting this fragment, or null while it is not attached
     */
    public Activity getContainerActivity() {
        return getActivity();
    }

    /**
     * @return the activity hosting this fragment (a Screen), or null while it is not attached
     */
    public Object getContainerUiScreen() {
        return getContainerActivity();
    }

    /**
     * The fragment's own lifecycle releases its resources, so there is nothing more to do here.
     */
    public void destroy() {
    }

    /**
     * Pause and resume need nothing beyond the fragment's own lifecycle callbacks.
     */
    public void pause() {
    }

    public void resume() {
    }
}
