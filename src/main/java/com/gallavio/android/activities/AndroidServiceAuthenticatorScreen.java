package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

/**
 * The service authenticator (screen SERVICE_AUTHENTICATOR_SCREEN_ID): it has the user authorize the
 * app on an external service, for the ServiceAuthenticatorScreenController, which saves the token
 * on the server. Facebook is authorized through AndroidFacebookLoginScreen with the service's api
 * key; the screen has no view of its own.
 */
public class AndroidServiceAuthenticatorScreen extends BasicActivity implements ServiceAuthenticatorScreen {

    private static final String TAG_LOG = AndroidServiceAuthenticatorScreen.class.getSimpleName();

    private static final int REQUEST_FACEBOOK_LOGIN = 1;

    private ServiceAuthenticatorScreenController.WebAuthenticationListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceAuthenticatorScreenController controller = AppInitializer.i(this).getController()
                .getServiceAuthenticatorScreenController();
        if (savedInstanceState == null) {
            controller.initScreen(this);
        } else {
            // Recreated while the service's login is open: its result goes to the kept listener
            listener = (ServiceAuthenticatorScreenController.WebAuthenticationListener)
                    getLastCustomNonConfigurationInstance();
            controller.setScreen(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return listener;
    }

    public void startAuthentication(Service service, ServiceAuthenticatorScreenController.WebAuthenticationListener listener) {
        this.listener = listener;
        if ("facebook".equals(service.getServiceName())) {
            Intent intent = new Intent(this, AndroidFacebookLoginScreen.class);
            intent.putExtra("apikey", service.getApikey());
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
        } else {
            Log.error(TAG_LOG, "No way to authorize the service " + service.getServiceName());
            listener.onAuthenticationFailed(false);
        }
    }

    /**
     * The Facebook login's outcome: on success, the token fields it gives go to the listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FACEBOOK_LOGIN || listener == null) {
            return;
        }
        Bundle result = data != null ? data.getExtras() : null;
        if (result == null || !result.getBoolean("success")) {
            listener.onAuthenticationFailed(result == null || result.getBoolean("usercanceled"));
            return;
        }
        try {
            JSONObject tokenData = new JSONObject();
            tokenData.put("servicename", result.getString("servicename"));
            tokenData.put("token", result.getString("token"));
            tokenData.put("accountname", result.getString("accountname"));
            tokenData.put("expirationtime", result.getString("expirationtime"));
            listener.onAuthenticationSucceeded(tokenData);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Cannot read the Facebook authorization", e);
            listener.onAuthenticationFailed(false);
        }
    }

    public int getScreenId() {
        return Controller.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
