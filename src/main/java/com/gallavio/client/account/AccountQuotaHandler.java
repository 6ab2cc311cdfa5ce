/*
 * Fetches an account's storage quota from the server through a SapiHandler built once from the
 * configuration at construction. getAccountQuota sends a GET for the media get-storage-space
 * action and turns an error reply into an exception. Otherwise it reads quota and free from the
 * data object into an AccountQuota. When there is no data object it logs and returns null.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AccountQuotaHandler {

    private static final String TAG_LOG = AccountQuotaHandler.class.getSimpleName();
    
    private SapiHandler sapiHandler;

    public AccountQuotaHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
    }

    /**
     * Overridable factory called from the constructor, so a subclass can supply a different
     * SapiHandler; it runs before any subclass fields are initialised.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider());
    }

    public AccountQuota getAccountQuota() throws NotSupportedCallException, IOException, Exception {
        AccountQuota subscriptions = null;
        JSONObject response = handleSapiQuery("media", "get-storage-space", null, null, null, "GET");

        if (hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
           
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            long quota = data.getLong("quota");
            long free = data.getLong("free");
            subscriptions = new AccountQuota(quota, free);
        } else {
            Log.error(TAG_LOG, "Cannot find account quota in server response");
        }
        return subscriptions;
    }

    private JSONObject handleSapiQuery(String name, String action, Vector params, Hashtable headers, JSONObject request, String requestMethod) throws Exception {
        JSONObject resp = sapiHandler.query(name, action, params, headers, request, requestMethod);
        return resp;
    }

    /**
     * A null response counts as having no error.
     */
    private boolean hasError(JSONObject sapiResponse) {
        return sapiResponse == null ? false : sapiResponse.has("error");
    }

    /**
     * Always throws the shared unknown SapiException, whatever the response holds; the response
     * itself is never inspected.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        throw SapiException.SAPI_EXCEPTION_UNKNOWN;
    }
}
