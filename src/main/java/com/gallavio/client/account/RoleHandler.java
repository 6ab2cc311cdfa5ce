/*
 * Fetches the current user's roles through the server's profile/role get call, using a SapiHandler
 * created once per instance from the configuration. An error reply becomes a SapiException that
 * carries the server's code and message. Otherwise each element of data.roles is turned into a
 * UserRole and returned, in server order, in a fresh list.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoleHandler {

    private static final String TAG_LOG = RoleHandler.class.getSimpleName();
    
    private List<UserRole> roles = new ArrayList<UserRole>();
    
    private SapiHandler sapiHandler;

    public RoleHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
    }

    /**
     * Overridable factory called from the constructor, so a subclass can supply its own
     * SapiHandler before any of its fields are initialised.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider());
    }

    /**
     * Each call queries the server anew and builds a new list; an empty roles array yields an
     * empty list.
     */
    public List<UserRole> getRoles() throws NotSupportedCallException, IOException, JSONException {
        JSONObject response = sapiHandler.query("profile/role", "get", null, null, null, "GET");

        List<UserRole> roles = new ArrayList<UserRole>();
        
        if (SapiHandler.hasError(response)) {
            checkErrorsAndThrowException(response);
        }
           
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            JSONArray rolesArray = data.getJSONArray("roles");
            for (int i=0; i < rolesArray.length(); i++) {
                roles.add(UserRole.from(rolesArray.getJSONObject(i)));
            }
        }
        return roles;
    }

    /**
     * Always ends by throwing SapiException from the finally block, and SapiException must be
     * unchecked because no throws clause is declared. The code and message come from the server
     * where they parse and from the PRO-1000 default otherwise. For example, a reply whose error
     * has a code but no message keeps the server's code and the default message.
     */
    private void checkErrorsAndThrowException(JSONObject response) {
        String code = "PRO-1000";
        String message = "Unknown error in profile handling";
        try {
            JSONObject error = response.getJSONObject("error");
            Log.error(TAG_LOG, "Error trying to get user role: " + error.toString());
            code = error.getString("code");
            message = error.getString("message");
        } catch (Exception e) {
            Log.error(TAG_LOG, "An error occurred getting the user role, but response was unparsable (" + response + ")");
            //NOP: code and message are already set to a default value
        } finally {
            throw new SapiException(code, message);
        }
    }
}
