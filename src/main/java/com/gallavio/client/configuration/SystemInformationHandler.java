/*
 * Asks the server for its system information through a SapiHandler built from the configured sync
 * URL, and extracts the reported API version. getSapiVersion issues a GET on the
 * system/information resource. It returns null for an empty response, throws for a response that
 * carries an error key, and otherwise returns the version field.
 */
package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;

public class SystemInformationHandler {
    
    private static final String TAG_LOG = SystemInformationHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    
    public SystemInformationHandler(Configuration configuration) {
        sapiHandler= new SapiHandler(configuration.getSyncUrl());
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration.getSyncUrl());
    }

    private JSONObject performSapiCall() throws NotSupportedCallException, IOException, JSONException {

        // Uses action "get" over HTTP GET, with no further parameters or body.
        JSONObject response = sapiHandler.query("system/information", "get", null, null, null, "GET");

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Response is: " + response);
        }
        return response;
    }
    
    public String getSapiVersion() throws NotSupportedCallException, IOException, JSONException {

        JSONObject response = performSapiCall();

        String toReturn;
        // A null response is logged and turned into a null result instead of an exception.
        if (response == null) {
            if(Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot get sapi version code");
            }
            toReturn = null;
        } else {
            if (hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }
            // optString returns a default instead of throwing when the key is absent.
            toReturn = response.optString("sapiversion");
        }
        
        return toReturn;
    }
    
   private boolean hasError(JSONObject sapiResponse) {
        return sapiResponse == null ? false : sapiResponse.has("error");
    }

    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        // Throws unconditionally, using one shared unknown-error instance whatever error the
        // response holds.
        throw SapiException.SAPI_EXCEPTION_UNKNOWN;
    }
}
