package com.gallavio.android.activities;

/**
 * Base of the screens that host fragments (the home and selective upload screens). Their source
 * views start their multi-select action mode through SherlockFragmentActivity's startActionMode.
 */
public class BasicFragmentActivity extends BasicActivity {
}
