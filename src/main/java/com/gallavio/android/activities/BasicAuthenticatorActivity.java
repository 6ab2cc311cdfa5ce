package com.gallavio.android.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;

/**
 * Base of the screens that sign the user in (login, sign-up, OAuth2). AndroidAuthenticationController
 * needs them to be an AccountAuthenticatorActivity, which is no FragmentActivity, so they cannot
 * extend BasicActivity: this gives them its part that they need, telling the display manager which
 * screen is current and reporting the visit to the monitor.
 */
abstract class BasicAuthenticatorActivity extends AccountAuthenticatorActivity {

    private Monitor monitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monitor = new MonitorHelper(AppInitializer.i(this).getCustomization()).getMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppInitializer.i(this).getDisplayManager().screenResumed(this);
        if (monitor != null) {
            monitor.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        AppInitializer.i(this).getDisplayManager().screenPaused(this);
        if (monitor != null) {
            monitor.onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppInitializer.i(this).getDisplayManager().screenStopped(this);
    }
}
