/*
 * Stand-in for the Facebook SDK 3.x: a session that opens as soon as it is asked, grants the
 * permissions asked for and hands back an access token made at random for that session.
 * The active session's state changes reach the callbacks of the live UiLifecycleHelpers on the
 * main thread. No login UI, no token cache, no network, nothing is sent.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

    private static final String TAG_LOG = Session.class.getSimpleName();

    /** How long a token lasts, as a long-lived Facebook token does. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    /** The callbacks of the live UiLifecycleHelpers, which follow the active session. */
    static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private String accessToken = "";
    private Date expirationDate = new Date(0);

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String applicationId = Utility.FACEBOOK_API_KEY;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /** There is no login UI to choose from, so the behaviour is accepted and not used. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Nothing is cached by this stand-in, so there is never a session to restore. */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public synchronized boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Opens at once in any state, even a second time; the SDK throws UnsupportedOperationException
     * on a session that is already open.
     */
    public synchronized void openForRead(OpenRequest openRequest) {
        permissions.addAll(openRequest.permissions);
        accessToken = UUID.randomUUID().toString().replace("-", "");
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        Log.i(TAG_LOG, "Session of application " + applicationId + " opened with " + permissions);
        changeState(SessionState.OPENED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        grant(newPermissionsRequest.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        grant(newPermissionsRequest.permissions);
    }

    /**
     * An open session ends as CLOSED, one never opened as CLOSED_LOGIN_FAILED, and a closed one
     * stays as it is.
     */
    public synchronized void closeAndClearTokenInformation() {
        permissions.clear();
        accessToken = "";
        expirationDate = new Date(0);
        if (state == SessionState.CREATED) {
            changeState(SessionState.CLOSED_LOGIN_FAILED);
        } else if (isOpened()) {
            changeState(SessionState.CLOSED);
        }
    }

    /**
     * Grants whatever the state, even closed; the SDK throws UnsupportedOperationException unless
     * the session is open.
     */
    private synchronized void grant(List<String> newPermissions) {
        for (String permission : newPermissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        Log.i(TAG_LOG, "Session of application " + applicationId + " now has " + permissions);
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Callbacks run later on the main thread, and only while this is still the active session. */
    private void changeState(final SessionState newState) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<StatusCallback> callbacks;
                synchronized (Session.class) {
                    if (activeSession != Session.this) {
                        return;
                    }
                    callbacks = new ArrayList<StatusCallback>(activeSessionCallbacks);
                }
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }
}
