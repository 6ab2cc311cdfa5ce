/*
 * Stand-in for the Facebook SDK 3.x: ties an activity's callback to the active session from
 * onCreate to onDestroy. With no login UI and no token cache, the other lifecycle steps have
 * nothing to do. No network, nothing is sent.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        synchronized (Session.class) {
            // Kept until onDestroy; the SDK keeps it only from onResume to onPause.
            Session.activeSessionCallbacks.add(callback);
        }
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        synchronized (Session.class) {
            Session.activeSessionCallbacks.remove(callback);
        }
    }
}
