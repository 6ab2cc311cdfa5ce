/*
 * Signs in to Facebook through the SDK Session and returns a result Intent with token, success and
 * cancel flags, account name and expiry. onCreate reads the "apikey" extra and checks that the
 * Facebook app's proxy-auth activity resolves; if not, it finishes at once with a failed result.
 * Otherwise the UiLifecycleHelper and callback drive the session, and state changes reach
 * onSessionStateChange. That method finishes on failure or cancel, and on an open session either
 * requests publish_stream or fetches the user's profile before finishing. userProfile is written
 * by the profile callback and read by getFacebookName when the result is built.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidFacebookLoginScreen extends FragmentActivity {

    /**
     * These package and activity names only serve to test whether the Facebook app's proxy-auth
     * activity is installed. The two public keys name the extras used on that intent.
     */
    private static final String KATANA_PROXY_AUTH_ACTIVITY = "com.facebook.katana.ProxyAuth";
    
    private static final String KATANA_PACKAGE = "com.facebook.katana";
    
    public static final String KATANA_PROXY_AUTH_APP_ID_KEY = "client_id";
    
    public static final String KATANA_PROXY_AUTH_PERMISSIONS_KEY = "scope";
    
    private static final String TAG_LOG = AndroidFacebookLoginScreen.class.getSimpleName();
    
    private GraphUser userProfile = null;
    
    private UiLifecycleHelper uiHelper;

    private Session.StatusCallback callback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the api key and store for later use
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("apikey")) {
            String apikey = getIntent().getExtras().getString("apikey");
            // This writes a static field of the SDK's Utility class, so the key applies to the
            // whole process, not just this activity.
            Utility.FACEBOOK_API_KEY = apikey;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Received api key from server: " + apikey);
            }
            Intent intent = new Intent()
                    .setClassName(KATANA_PACKAGE, KATANA_PROXY_AUTH_ACTIVITY)
                    .putExtra(KATANA_PROXY_AUTH_APP_ID_KEY, apikey);
            // resolveActivity returns null when no installed activity matches. The login then ends
            // with success and cancel both false.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo == null) {
                prepareActivityResult(false,false);
                finish();
            } else {
                // uiHelper exists only on this path, which is why every lifecycle method below
                // checks it for null.
                uiHelper = new UiLifecycleHelper(this, callback);
                uiHelper.onCreate(savedInstanceState);
                // The boolean result is ignored; the call is made so that a session restored from
                // the token cache is active before performAuthentication looks it up.
                initializeActiveSessionWithCachedToken();
                performAuthentication(apikey);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No api key was received from server");
            }
            prepareActivityResult(false, false);
            finish();
        }
    }

    /**
     * True when an active session is already open, or when a session could be opened from the
     * cache; false otherwise.
     */
    private boolean initializeActiveSessionWithCachedToken() {
        Session session = Session.getActiveSession();
        if (session != null) {
            return session.isOpened();
        } else {
            session = Session.openActiveSessionFromCache(this);
            if (session != null) {
                return true;
            }
        }
        return false;
    }    
    
    private void cleanSession() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Cleaning session...");
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            // Closing and clearing the token, then dropping the active session, keeps a failed or
            // cancelled login from being reused on the next attempt.
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }
    
    private void performAuthentication(String apikey) {
        Session session = Session.getActiveSession();
        if (session == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session is null creating it now");
            }
            // A new session is created for the supplied app id and made the active one, so later
            // Session.getActiveSession calls return it.
            session = new Session.Builder(this).setApplicationId(apikey).build();
            Session.setActiveSession(session);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Session opened: " + session.isOpened());
        }

        if (!session.isOpened()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session is not opened, opening now");
            }
            Session.OpenRequest openRequest = new Session.OpenRequest(this); 
            List<String> permissions = new ArrayList<String>();
            permissions.add("user_photos");
            openRequest.setPermissions(permissions);
            // SSO_WITH_FALLBACK tries single sign-on through the Facebook app first and falls back
            // to a web dialog.
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            session.openForRead(openRequest);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session was opened, requesting read permissions");
            }
            
            // An open session that already has user_photos asks for user_photos again as a read
            // permission. Any other open session asks for publish_stream as a publish permission.
            if(session.getPermissions().contains("user_photos")) {
                Session.NewPermissionsRequest newRequest = new Session.NewPermissionsRequest(this, Arrays.asList("user_photos"));
                session.requestNewReadPermissions(newRequest);
            } else {
                Session.NewPermissionsRequest newRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream"));
                session.requestNewPublishPermissions(newRequest);
            }
        }
    }
    


    @Override
    protected void onResume() {
        super.onResume();
        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }
    
    /**
     * CLOSED_LOGIN_FAILED finishes as a failure, flagged as cancelled only for a
     * FacebookOperationCanceledException. CLOSED, or a cancel exception with any other state,
     * finishes as a cancel. OPENED and OPENED_TOKEN_UPDATED go on to the permission check, and
     * every other state is ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "onSessionStateChange : " + state);
        }
        boolean userCanceled = false;
        
        if ( exception != null) {
            if (exception instanceof FacebookOperationCanceledException) {
                // user canceled operation
                userCanceled = true;
            }
        }
        
        if (SessionState.CLOSED_LOGIN_FAILED == state) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Session closed. user canceled:" + userCanceled);
            }
            cleanSession();
            
            prepareActivityResult(false, userCanceled);
            finish();
        } else {
            if (SessionState.CLOSED == state) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Session closed normaly");
                }
                userCanceled = true;
            }
            if (userCanceled) {
                cleanSession();
                prepareActivityResult(false, true);
                finish();
            } else {
                if (SessionState.OPENED == state || SessionState.OPENED_TOKEN_UPDATED == state) {
                    processOpennedSession(session);
                }
            }
        }
    }    
    
    private void processOpennedSession(final Session session) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Processing current permissions list:" + session.getPermissions());
        }
        // Once publish_stream is granted, the "me" request fetches the profile used for the
        // account name. Without it, a publish request is made and nothing finishes here; the flow
        // continues only through a later call to onSessionStateChange.
        if (session.getPermissions().contains("publish_stream")) {
            // the specified permissions have been already granted and the session was already
            // opened
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Already has all needed permissions");
            }
            // me request, to obtain the user profile
            // it will be used to assemble the account name
            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                public void onCompleted(GraphUser user, Response response) {
                    // userProfile is set before prepareActivityResult, so the result carries the
                    // Facebook name instead of the configured username.
                    userProfile = user;
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Response:" + response.toString());
                    }
                    // A missing response or a response error gives a failed result, but the
                    // activity still finishes in either case.
                    if (response == null || response.getError() != null) {
                        prepareActivityResult(false, false);
                    } else {
                        prepareActivityResult(true, false);
                    }
                    finish();
                }
            });
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Requesting new publish_stream permissions");
            }
           
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream")));
        }
    }

    /**
     * The result code is always RESULT_OK, so callers must read the "success" and "usercanceled"
     * extras. Without a session the token is an empty string and "expirationtime" is "0";
     * otherwise it is the expiry in epoch milliseconds.
     */
    private void prepareActivityResult(boolean success, boolean userCanceled) {
        Session session = Session.getActiveSession();
        Intent resultData = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("token", session != null ? session.getAccessToken() : "");
        bundle.putBoolean("success", success);
        bundle.putBoolean("usercanceled", userCanceled);
        bundle.putString("accountname", getFacebookName());
        bundle.putString("servicename", "facebook");
        bundle.putString("expirationtime", session != null ? String.valueOf(session.getExpirationDate().getTime()) : "0");
        resultData.putExtras(bundle);
        setResult(RESULT_OK, resultData);
    }
    
    /**
     * With a profile, the name is first name, a space only when the last name is non-empty, then
     * the last name: "Ann" and "Lee" give "Ann Lee", and "Ann" with "" gives "Ann". Without a
     * profile it falls back to the configured username.
     */
    private String getFacebookName() {
        String name;
        if (userProfile != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(userProfile != null ? userProfile.getFirstName() : "");
            if((userProfile != null && userProfile.getLastName() != null && userProfile.getLastName().length() > 0)) {
                buffer.append(" ");
            }
            buffer.append(userProfile != null ? userProfile.getLastName() : "");
            name = buffer.toString();
        } else {
            AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
            Controller controller = appInitializer.getController();
            name = controller.getConfiguration().getUsername();
        }
        return name;
    }    
}
