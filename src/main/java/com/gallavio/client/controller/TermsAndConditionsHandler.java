package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps the user's acceptance of the terms and conditions on the server, as a profile property,
 * and its copy in the configuration.
 */
public class TermsAndConditionsHandler {

    private static final String TAG_LOG = TermsAndConditionsHandler.class.getSimpleName();

    /**
     * The profile property holding "true" once the user accepted the terms
     */
    static final String TERMS_ACCEPTED_PROPERTY = "termsandconditionsaccepted";

    private final Controller controller;
    private final Configuration configuration;

    public TermsAndConditionsHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Reads from the server whether the user accepted the terms and stores it in the
     * configuration. If the server cannot tell, the configuration keeps its value.
     *
     * @param async true to run on a new thread, false to run on the caller's
     */
    public void checkAcceptanceStatus(boolean async) {
        Runnable check = new Runnable() {
            public void run() {
                try {
                    Vector<String> names = new Vector<String>();
                    names.addElement(TERMS_ACCEPTED_PROPERTY);
                    HashMap<String, String> properties = new PropertiesHandler(controller).getProperties(names);
                    // A null map means the server could not tell, and the configuration is left as
                    // it was. An absent value, or anything but "true", is stored as not accepted.
                    if (properties != null) {
                        boolean accepted = "true".equals(properties.get(TERMS_ACCEPTED_PROPERTY));
                        configuration.setTermsAndConditionsAccepted(accepted);
                        configuration.save();
                    }
                } catch (Exception e) {
                    // Failures are only logged, so the configuration keeps its last value.
                    Log.error(TAG_LOG, "Cannot read the terms acceptance", e);
                }
            }
        };
        if (async) {
            new Thread(check).start();
        } else {
            // In synchronous mode the caller's thread blocks on the network query.
            check.run();
        }
    }

    /**
     * Saves the user's choice on the server, on a new thread.
     */
    public void saveAcceptanceStatus(final boolean accepted) {
        // Fire and forget: the configuration copy is not updated here, and a failure is only
        // logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    // Stored as "true" or "false", which matches the comparison made when reading.
                    properties.put(TERMS_ACCEPTED_PROPERTY, String.valueOf(accepted));
                    new PropertiesHandler(controller).setProperties(properties);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot save the terms acceptance", e);
                }
            }
        }).start();
    }
}
