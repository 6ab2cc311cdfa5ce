/*
 * Wraps the server API calls that concern the user's profile: updating the e-mail address, reading
 * the profile with its phones, reading storage space, and checking whether the server already held
 * items before the first sync. The constructor builds one SapiHandler from the configuration's
 * sync URL and credentials provider, and every method sends its query through that handler. Each
 * method maps NotSupportedCallException, JSONException and IOException to the shared SapiException
 * constants, so callers only have to handle SapiException. The first-sync check writes its results
 * into each source plugin's config and into the global configuration, and saves both.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class has some utility methods for accessing profile information
 */
public class ProfileHelper {

    private static final String TAG_LOG = ProfileHelper.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    /**
     * Created once in the constructor and reused by every query, so the sync URL and credentials
     * are the ones current when this helper was built.
     */
    private SapiHandler sapiHandler;

    /** Creates new instance of ProfileHelper */
    public ProfileHelper(Controller controller, Configuration configuration) {
        this.controller = controller;
        this.configuration = configuration;

        // Instanciates the SapiHandler
        sapiHandler = new SapiHandler(configuration.getSyncUrl(),
                configuration.getCredentialsProvider());
    }

    /**
     * Not implemented.
     */
    public void updateUserProfile() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Sends the address as data.user.generic.useremail to profile/generic with action update. A
     * reply that carries an "error" object becomes a SapiException holding the server's code. A
     * null reply counts as success.
     */
    public void updateUserEmail(String email) throws SapiException {
        try {
            // build the json object
            // { "data" : {
            //    "user" : {
            //       "generic" : { 
            //          "useremail" : "account@example.com"
            //       }
            //    }
            //  }
            // }
            JSONObject generic = new JSONObject();
            generic.put("useremail", email);
            
            JSONObject user = new JSONObject();
            user.put("generic", generic);

            JSONObject data = new JSONObject();
            data.put("user", user);
            
            JSONObject request = new JSONObject();
            request.put("data", data);
            
            JSONObject response = sapiHandler.query("profile/generic",
                    "update", null, null, request, "POST");

            // The error object must contain a string "code"; if it does not, getString throws
            // JSONException and the caller gets SAPI_EXCEPTION_UNKNOWN instead of the server's
            // code.
            if (response != null && response.has("error")) {
                // check for errors
                String code = response.getJSONObject("error").getString("code");
                throw new SapiException(code, "Error in profile update");
            }
        } catch (NotSupportedCallException ex) {
            String error = "Server doesn't support the SAPI call";
            Log.error(TAG_LOG, error, ex);
            throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED;
        } catch (JSONException e) {
            throw SapiException.SAPI_EXCEPTION_UNKNOWN;
        } catch (IOException e) {
            throw SapiException.SAPI_EXCEPTION_NO_CONNECTION;
        }
    }

    /**
     * Reads data.user.generic into a Profile and data.user.phones into its phones array. Any of
     * these objects or the array being absent throws JSONException, which reaches the caller as
     * SAPI_EXCEPTION_UNKNOWN.
     */
    public Profile getUserProfile() throws SapiException {
        try {
            JSONObject response = sapiHandler.query("profile",
                    "get", null, null, null, "GET");

            JSONObject data = response.getJSONObject("data");
            JSONObject user = data.getJSONObject("user");
            JSONObject generic = user.getJSONObject("generic");

            Profile profile = new Profile();

            // Each generic field is optional; a key the server omits leaves the matching Profile
            // field null rather than failing.
            if (generic.has("userid")) {
                profile.userid = generic.getString("userid");
            }
            if (generic.has("firstname")) {
                profile.firstname = generic.getString("firstname");
            }
            if (generic.has("lastname")) {
                profile.lastname = generic.getString("lastname");
            }
            if (generic.has("useremail")) {
                profile.useremail = generic.getString("useremail");
            }
            if (generic.has("timezone")) {
                profile.timezone = generic.getString("timezone");
            }
            if (generic.has("l10n")) {
                profile.l10n = generic.getString("l10n");
            }

            // Unlike the generic fields, the phones array is required, so a profile without
            // "phones" fails as a whole.
            JSONArray phones = user.getJSONArray("phones");

            profile.phones = getUserPhones(phones);

            return profile;
        } catch (NotSupportedCallException ex) {
            String error = "Server doesn't support the SAPI call";
            Log.error(TAG_LOG, error, ex);
            throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED;
        } catch (JSONException e) {
            throw SapiException.SAPI_EXCEPTION_UNKNOWN;
        } catch (IOException e) {
            throw SapiException.SAPI_EXCEPTION_NO_CONNECTION;
        }
    }

    /**
     * Builds one Phones per array element, at the same index, so the result always has the array's
     * length; an empty array gives an empty, non-null result. Missing keys leave the matching
     * fields null.
     */
    private Phones[] getUserPhones(JSONArray phones) throws JSONException {
        Phones[] userPhones = new Phones[phones.length()];

        for (int i = 0; i < phones.length(); i++) {


            // Assumes every element is a JSON object; any other element type fails the cast with a
            // ClassCastException, which is not one of the caught exceptions.
            JSONObject phone = (JSONObject) phones.get(i);

            Phones userPhone = new Phones();

            if (phone.has("deviceid")) {
                userPhone.deviceId = phone.getString("deviceid");
            }
            if (phone.has("modelid")) {
                userPhone.modelId = phone.getString("modelid");
            }
            if (phone.has("carrierid")) {
                userPhone.carrierId = phone.getString("carrierid");
            }
            if (phone.has("countrya2")) {
                userPhone.countryA2 = phone.getString("countrya2");
            }
            if (phone.has("active")) {
                userPhone.active = phone.getString("active");
            }
            if (phone.has("converttmz")) {
                userPhone.converttmz = phone.getString("converttmz");
            }
            if (phone.has("phonenumber")) {
                userPhone.phoneNumber = phone.getString("phonenumber");
            }

            userPhones[i] = userPhone;
        }

        return userPhones;
    }

    /**
     * Asks profile/changes for everything since 0 for all enabled and working sources. It then
     * marks each source whose type has new ("N") or updated ("U") items as having remote items on
     * first sync. It also clears the global media or PIM very-first-sync flag for the matching
     * kind of source.
     */
    public void updateVeryFirstSyncConfiguration() throws SapiException {

        // Joins the sources' SAPI data types with commas; for two sources with types a and b the
        // type parameter becomes "type=a,b".
        StringBuffer sourcesList = new StringBuffer();

        Enumeration<SourcePlugin> sources = 
                controller.getSourcePluginManager().getEnabledAndWorkingSources();

        while (sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            if (sourcesList.length() > 0) {
                sourcesList.append(",");
            }
            sourcesList.append(sourcePlugin.getSapiDataType());
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Checking if there have been remote changes, ever");
        }
        Vector params = new Vector();
        params.addElement("type=" + sourcesList.toString());
        params.addElement("from=0");

        try {
            // Both flags start true and are only ever cleared, so a reply without "data", or with
            // no items for any source, saves both as very-first-sync.
            boolean mediaFirst = true;
            boolean pimFirst = true;

            

            JSONObject response = sapiHandler.query("profile/changes",
                    "get", params, null, null, "GET");
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Response to profile changes " + response.toString());
            }
            if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");

                // The first enumeration was consumed while building the type list, so a fresh one
                // is needed to walk the sources again.
                sources = 
                        controller.getSourcePluginManager().getEnabledAndWorkingSources();

                while (sources.hasMoreElements()) {
                    SourcePlugin sourcePlugin = sources.nextElement();
                    String dataType = sourcePlugin.getSapiDataType();

                    if (data.has(dataType)) {
                        JSONObject items = data.getJSONObject(dataType);

                        if (items != null) {

                            JSONArray newItems = null;
                            if (items.has("N")) {
                                newItems = items.getJSONArray("N");
                                if (Log.isLoggable(Log.TRACE)) {
                                    Log.trace(TAG_LOG,"Found new items " + newItems.length());
                                }
                            }
                            JSONArray updItems = null;
                            if (items.has("U")) {
                                updItems = items.getJSONArray("U");
                                if (Log.isLoggable(Log.TRACE)) {
                                    Log.trace(TAG_LOG,"Found updated items " + updItems.length());
                                }
                            }
                            
                            // For example, an "N" array of length 3 marks the source as having
                            // remote items. An empty "N" with no "U" marks it as having none.
                            if ((newItems != null && newItems.length() > 0) || (updItems != null && updItems.length() > 0)) {
                                // There were some items on the server before we even tried to sync
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "This is not the very first sync, something available on server");
                                }
                                // A single media source with remote items is enough to clear
                                // mediaFirst for all media; the same holds for PIM sources and
                                // pimFirst.
                                if (sourcePlugin.isMedia()) {
                                    mediaFirst = false;
                                } else {
                                    pimFirst = false;
                                }
    
                                sourcePlugin.getConfig().setRemoteItemsOnFirstSync(true);
                            } else {
                                sourcePlugin.getConfig().setRemoteItemsOnFirstSync(false);
                            }
                            // Saved per source, so each source config written here is already
                            // stored even if a later source throws JSONException.
                            sourcePlugin.getConfig().save();
    
                        }
                    }
                }
            }
            
            
            // Reached only when the whole reply was processed without an exception; on failure the
            // global flags keep their previous values.
            configuration.setMediaVeryFirstSync(mediaFirst);
            configuration.setPimVeryFirstSync(pimFirst);
            configuration.save();
        } catch (NotSupportedCallException ex) {
            String error = "Server doesn't support the SAPI call";
            Log.error(TAG_LOG, error, ex);
            throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED;
        } catch (JSONException e) {
            throw SapiException.SAPI_EXCEPTION_UNKNOWN;
        } catch (IOException e) {
            throw SapiException.SAPI_EXCEPTION_NO_CONNECTION;
        }
    }

    /**
     * Reads free and quota from data of the media get-storage-space call. A reply without "data"
     * is reported as SAPI_EXCEPTION_CALL_NOT_SUPPORTED, and missing or non-numeric free or quota
     * as SAPI_EXCEPTION_UNKNOWN.
     */
    public StorageSpaceInfo getUserStorageSpace() throws SapiException {
        try {
            

            
            JSONObject response = sapiHandler.query("media",
                    "get-storage-space", null, null, null, "GET");
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Response to profile changes " + response.toString());
            }
            if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                StorageSpaceInfo res = new StorageSpaceInfo(); 
                res.free = data.getLong("free");
                res.quota = data.getLong("quota");
                return res;
            } else {
                throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED; 

            }
            
        } catch (NotSupportedCallException ex) {
            String error = "Server doesn't support the SAPI call";
            Log.error(TAG_LOG, error, ex);
            throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED;
        } catch (JSONException e) {
            throw SapiException.SAPI_EXCEPTION_UNKNOWN;
        } catch (IOException e) {
            throw SapiException.SAPI_EXCEPTION_NO_CONNECTION;
        }
    }
    

    /**
     * Plain holder filled by getUserProfile. As a non-static inner class, each instance is tied to
     * the ProfileHelper that created it. Fields the server did not send stay null.
     */
    public class Profile {

        public String firstname;
        public String lastname;
        public String useremail;
        public String timezone;
        public String userid;
        public String l10n;
        public Phones[] phones;
    }

    /**
     * One entry of the profile's phones array, filled by getUserPhones; every value is kept as the
     * string the server sent, including active.
     */
    public class Phones {

        public String deviceId;
        public String modelId;
        public String carrierId;
        public String countryA2;
        public String active;
        public String converttmz;
        public String phoneNumber;
    }

    /*
     * Holds information on user space
     */
    public class StorageSpaceInfo {
        /**
         * Both values are copied unchanged from the server's get-storage-space reply.
         */
        public long quota;
        public long free;
    }
}
