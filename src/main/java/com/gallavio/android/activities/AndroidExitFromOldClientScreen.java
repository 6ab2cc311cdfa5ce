package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

/**
 * Shown instead of the flow when the server no longer accepts this version of the client: it
 * tells the user to update the application, and closes it.
 */
public class AndroidExitFromOldClientScreen extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actexitfromoldclient);
        findViewById(R.id.exitfromoldclient_btnexit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID;
    }
}
