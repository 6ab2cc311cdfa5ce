package com.gallavio.client.localization;

import com.gallavio.sapisync.SapiException;

/**
 * This utility class provides miscellaneous methods to simplify localization
 * tasks. 
 * 
 */
public class LocalizationUtils {

    /**
     * A Utility method returning the message corresponding to the given exception.
     * This convenient method can be used to display errors that are known.
     *
     * @param ex the exception
     * @param loc the localization used to look up the message
     * @return String message
     */
    public static String getMessageFromException(Exception ex, Localization loc) {
        // Any exception that is not a SapiException, or a SapiException whose code matches none of
        // the cases below, falls back to the generic error string. Code comparisons are placed
        // with the literal first so a null code never throws.
        String msg = loc.getLanguage("status_generic_error");
        if (ex instanceof SapiException) {
            SapiException se = (SapiException)ex;
            // Each code is compared exactly, so a new server code shows the generic message until
            // it gets its own branch here.
            if ("HTTP-401".equals(se.getCode())) {
                // Authentication error
                msg = loc.getLanguage("status_invalid_credentials");
            } else if ("NO_CONNECTION".equals(se.getCode()) ||
                    "HTTP-400".equals(se.getCode())           ) {
                // Connection error - no connection
                msg = loc.getLanguage("status_network_error");
            } else if ("HTTP-402".equals(se.getCode())) {
                // Connection error - Payment required
                msg = loc.getLanguage("status_payment_required");
            } else if ("HTTP-403".equals(se.getCode())) {
                // User's account has been disabled
                msg = loc.getLanguage("status_user_disabled");
            
            } else if ("PRO-1122".equals(se.getCode())) {
                // Invalid e-mail address
                msg = loc.getLanguage("emailrequestscreen_msgInvalidEmail");
            }
        }
        return msg;
    }
}
