package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationHandler;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Asks the server for its information (SAPI system/information) and keeps its SAPI version in
 * the configuration, where ServerCaps reads it, and whether it offers subscription plans (SAPI
 * subscription/plan get), where the plan screens and upgrade offers read it.
 */
public class ServerCapsHandler {

    private static final String TAG_LOG = ServerCapsHandler.class.getSimpleName();

    private final Configuration configuration;

    public ServerCapsHandler(Controller controller) {
        this.configuration = controller.getConfiguration();
    }

    /**
     * A failed check is logged and leaves the stored values as they were; a server without the
     * plan call offers no plans.
     *
     * @param async true to run the check on a new thread, false to run it on the caller's
     * @param save true to save the configuration afterwards, false when the caller saves it
     */
    public void startServerCapsCheck(boolean async, final boolean save) {
        Runnable check = new Runnable() {
            public void run() {
                try {
                    String version = new SystemInformationHandler(configuration).getSapiVersion();
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Server SAPI version: " + version);
                    }
                    // A null version keeps the stored one.
                    if (version != null) {
                        configuration.setSapiVersion(version);
                    }
                    try {
                        Vector plans = new SubscriptionHandler(configuration).getAvailableSubscriptionPlans(false);
                        // A null list leaves the flag as it was; an empty list turns subscriptions
                        // off.
                        if (plans != null) {
                            configuration.setSubscriptionsEnabled(!plans.isEmpty());
                        }
                    } catch (NotSupportedCallException e) {
                        // A server without the plan call offers no plans.
                        configuration.setSubscriptionsEnabled(false);
                    }
                    // If anything above throws, nothing is saved, though a version already set
                    // stays in memory.
                    if (save) {
                        configuration.save();
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the server capabilities", e);
                }
            }
        };
        // In async mode the caller does not wait, and the save, if asked for, happens later on
        // that thread.
        if (async) {
            new Thread(check).start();
        } else {
            check.run();
        }
    }
}
