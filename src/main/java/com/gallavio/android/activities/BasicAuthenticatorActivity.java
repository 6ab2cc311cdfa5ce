package com.gallavio.android.activities;

import android.accounts.AccountAuthenticatorActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.ui.CroutonContent;

import java.util.List;

/**
 * Base of the screens that sign the user in (login, sign-up, OAuth2). AndroidAuthenticationController
 * needs them to be an AccountAuthenticatorActivity, which is no FragmentActivity, so they cannot
 * extend BasicActivity: this gives them its part that they need, telling the display manager which
 * screen is current, reporting the visit to the monitor and showing the croutons. The error
 * croutons (the warning of a forced logout) go with the screen.
 */
abstract class BasicAuthenticatorActivity extends AccountAuthenticatorActivity implements CroutonBar.Host {

    private final CroutonBar croutonBar = new CroutonBar(this);

    @Override
    protected void onResume() {
        super.onResume();
        BasicActivity.screenResumed(this);
    }

    @Override
    protected void onPause() {
        BasicActivity.screenPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppInitializer.i(this).getDisplayManager().screenStopped(this);
    }

    @Override
    public void finish() {
        // Runs before super.finish on every way this sign-in screen closes, also when code calls
        // finish.
        AppInitializer.i(this).getDisplayManager().signInScreenFinished();
        super.finish();
    }

    public void showCroutons(List<CroutonContent> croutons) {
        // Unlike BasicActivity, sign-in screens always show croutons, so the warning of a forced
        // logout reaches the user there.
        croutonBar.show(croutons);
    }
}
