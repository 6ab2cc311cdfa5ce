package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.concurrent.TaskExecutor;

/**
 * This class serves as an extension to the SendItemScreenController that makes sure the
 * albums are always updated on the UI thread on android.
 * When updateAlbums() is not invoked from the UI thread, the call to the updateAlbums in the
 * SendItemScreenController is posted to the UI thread instead of running on the calling thread.
 */
public class AndroidSendItemScreenController extends SendItemScreenController {

    private static final String TAG_LOG = AndroidSendItemScreenController.class.getSimpleName();

	public AndroidSendItemScreenController(Controller controller, TaskExecutor taskExecutor,
            int sendTaskPriority, int taskType) {
        super(controller, taskExecutor, sendTaskPriority, taskType);
    }

    @Override
    protected void updateAlbums(final boolean uiThread) {
        if (!uiThread) {
        	// If the call is from a different thread then run the update on the UI thread
        	Activity activity = (Activity) screen.getUiScreen();
        	// Posting makes the call asynchronous, so the albums may not be updated yet when this
        	// method returns.
        	activity.runOnUiThread(new Runnable() {
        		public void run() {
        			// The qualified super call reaches the parent implementation from inside the
        			// anonymous Runnable instead of re-entering this override.
        			AndroidSendItemScreenController.super.updateAlbums(uiThread);
        		}
        	});
        } else {
        	// Otherwise let the super class do it's job
        	super.updateAlbums(uiThread);
        }
    }
}
