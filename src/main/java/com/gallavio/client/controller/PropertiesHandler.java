/*
 * Reads, sets and removes named string properties on the server through the profile/properties
 * resource, using the actions get, set, remove and removeall. Each call builds a new SapiHandler
 * from the controller's current configuration, so a changed sync URL or credentials apply on the
 * next call. Requests carry the properties as a JSON array under data.properties: plain names for
 * get and remove, name/value objects for set. Failures are logged rather than passed on, except
 * that getProperties returns null for network, JSON and not-supported errors.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*
 * This class handles sapi calls for profile properties set, get, remove
 */
public class PropertiesHandler {

    private static final String TAG_LOG = PropertiesHandler.class.getSimpleName();
    private Controller controller;

    /** Property Handler */
    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * Sends the wanted names, or no body at all when properties is null, and collects the returned
     * name/value pairs into a map.
     */
    public HashMap<String, String> getProperties(Vector properties) throws Exception {
        HashMap<String, String> propertiesMap = new HashMap<String, String>();
        try {
            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration.getSyncUrl(),
                    configuration.getCredentialsProvider());

            // Creating request body
            JSONObject request = null;
            if (properties != null) {
                request = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray propretiesRequest = new JSONArray();
                for (int i = 0; i < properties.size(); i++) {
                    propretiesRequest.put(properties.get(i));
                }
                data.put("properties", propretiesRequest);
                request.put("data", data);
            }

            JSONObject response = sapi.query("profile/properties",
                    "get", null, null, request, "POST");

            // From here response holds the "data" object, so the error check below looks for
            // "error" inside data and not at the top level of the reply.
            response = response.getJSONObject("data");

            JSONArray propertiesResponse = response.getJSONArray("properties");
            for (int i = 0; i < propertiesResponse.length(); i++) {
                JSONObject property = propertiesResponse.getJSONObject(i);

                String name = null;
                String value = null;
                if (property.has("name")) {
                    name = property.getString("name");
                }

                if (property.has("value")) {
                    value = property.getString("value");
                }
                // Entries lacking a name or a value are dropped. If a name appears twice, the
                // later value replaces the earlier one.
                if (name != null && value != null) {
                    propertiesMap.put(name, value);
                }
            }

            // The SapiException thrown here is caught by the generic handler below, so the map
            // built so far is still returned.
            if (hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }

        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            // Returning null lets a caller tell a failed call apart from an empty map, which means
            // the server answered with no usable properties.
            propertiesMap = null;
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
            propertiesMap = null;
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
            propertiesMap = null;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
        }
        return propertiesMap;
    }

    /**
     * Sends every entry of the map as a name/value object with action set. Any failure, including
     * a null map, is only logged.
     */
    public void setProperties(HashMap<String, String> properties) throws Exception {
        try {
            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration.getSyncUrl(),
                    configuration.getCredentialsProvider());

            // Creating request body
            JSONArray propretiesRequest = new JSONArray();
            Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry<String, String> pairs = it.next();
                JSONObject property = new JSONObject();
                property.put("name", pairs.getKey());
                property.put("value", pairs.getValue());
                propretiesRequest.put(property);
                // Each entry is removed from the caller's map once it is copied into the request,
                // so the map passed in is empty after the loop.
                it.remove();
            }

            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("properties", propretiesRequest);
            request.put("data", data);

            JSONObject response = sapi.query("profile/properties",
                    "set", null, null, request, "POST");

            if (hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }

        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
        }

    }

    /**
     * A null reply counts as no error.
     */
    private boolean hasError(JSONObject sapiResponse) {
        if (sapiResponse == null) {
            return false;
        }
        return sapiResponse.has("error");
    }

    /**
     * The argument is not inspected; every call logs the same message and throws
     * SAPI_EXCEPTION_UNKNOWN.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse)
            throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        throw SapiException.SAPI_EXCEPTION_UNKNOWN;
    }

    /**
     * Asks the server to delete the named properties; with a null vector the request is sent with
     * no body. The reply is not read, and errors are only logged.
     */
    public void removeProperties(Vector properties) {
        try {
            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration.getSyncUrl(),
                    configuration.getCredentialsProvider());

            // Creating request body
            JSONObject request = null;
            if (properties != null) {
                request = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray propretiesRequest = new JSONArray();
                for (int i = 0; i < properties.size(); i++) {
                    propretiesRequest.put(properties.get(i));
                }
                data.put("properties", propretiesRequest);
                request.put("data", data);
            }

            sapi.query("profile/properties", "remove", null, null, request, "POST");

        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);

        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);

        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);

        }

    }

    /**
     * Sends the removeall action with no body or parameters; the reply is ignored and failures are
     * only logged.
     */
    public void removeAllProperties() {
        try {
            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration.getSyncUrl(),
                    configuration.getCredentialsProvider());

            sapi.query("profile/properties", "removeall", null, null, null, "POST");


        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        }


    }
}
