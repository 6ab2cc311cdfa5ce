/*
 * Stand-in for the Facebook SDK 3.x: the me-request. It answers on the main thread with a
 * user when the session is open, and with an error otherwise. No network, nothing is sent.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    private static final String FIRST_NAME = "Facebook";
    private static final String LAST_NAME = "User";

    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    /**
     * Returns nothing, where the SDK returns a RequestAsyncTask.
     */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response(null, "The session is not open"));
                    return;
                }
                GraphUser user = new GraphUser() {
                    public String getFirstName() {
                        return FIRST_NAME;
                    }

                    public String getLastName() {
                        return LAST_NAME;
                    }
                };
                callback.onCompleted(user, new Response(user, null));
            }
        });
    }
}
