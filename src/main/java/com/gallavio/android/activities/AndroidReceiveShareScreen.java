package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaShare;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

/**
 * Receives what other apps share (screen RECEIVE_SHARE_SCREEN_ID, ACTION_SEND and
 * ACTION_SEND_MULTIPLE): pictures, videos, music and files join the user's digital life, to be
 * uploaded by the next sync; a text becomes a .txt file in the files folder, named after the shared
 * subject. It has no view: the work goes on in the background and the screen closes at once. A user
 * who has not finished logging in and setting up is taken to the next screen of the first-run flow
 * instead.
 */
public class AndroidReceiveShareScreen extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = AppInitializer.i(this).getController();
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(Controller.SPLASH_SCREEN_ID);
        if (nextScreen != Controller.HOME_SCREEN_ID) {
            controller.getDisplayManager().showScreen(nextScreen);
        } else if (savedInstanceState == null) {
            Intent intent = getIntent();
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            new MediaShare(this, controller, intent, this, subject != null ? subject : "").execute();
        }
        finish();
    }

    public int getScreenId() {
        return Controller.RECEIVE_SHARE_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
