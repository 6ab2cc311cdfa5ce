package com.gallavio.android;

import com.facebook.Session;

/**
 * The accounts of external services the user signed in to from this device (the Facebook
 * session). They belong to the user of the application account, so a new user drops them.
 */
public class ExternalAccountManager {

    /**
     * Signs out of the external services.
     */
    public void reset() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Clears the token so that the next sign-in starts over.
            session.closeAndClearTokenInformation();
        }
        // Cleared even when there was no session.
        Session.setActiveSession(null);
    }
}
