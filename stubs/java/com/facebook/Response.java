/*
 * Stand-in for the Facebook SDK 3.x: the answer to a stand-in Request, holding the user
 * or an error message. No network, nothing is sent.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

    private final GraphUser user;
    private final String error;

    Response(GraphUser user, String error) {
        this.user = user;
        this.error = error;
    }

    /**
     * @return why the request failed, or null when it answered
     */
    public String getError() {
        // The SDK's getError returns a FacebookRequestError, not a String.
        return error;
    }

    @Override
    public String toString() {
        return "{Response: user: " + (user != null ? user.getFirstName() + " " + user.getLastName() : null)
                + ", error: " + error + "}";
    }
}
