/*
 * Wraps the server's subscription calls: listing plans, reading the current subscription, looking
 * up one plan by name, saving a new plan and cancelling. Each public method builds a request and
 * sends it through the one SapiHandler made from the configuration in the constructor. Any error
 * reply becomes the shared unknown SapiException before the data object is read. Plan entries are
 * parsed field by field into SubscriptionPlan, the current subscription into SubscriptionInfo, and
 * the save reply into the nested SaveSubscriptionPlanResponse.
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
import java.util.Hashtable;
import java.util.Vector;

/**
 * Allow to execute all the subscription request to the server
 * In case of a sapi error is thrown a {@link SapiException}
 */
public class SubscriptionHandler {
    
    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();
    
    /**
     * Created once in the constructor and shared by every call on this instance.
     */
    private SapiHandler sapiHandler;
    
    public SubscriptionHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
    }

    /**
     * Overridable factory called from the constructor, so a subclass can substitute its own
     * SapiHandler.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider());
    }
    
    /**
     * Returns a Vector of SubscriptionPlan. With orderByPrice the Vector is kept sorted by
     * ascending price as each plan is inserted; without it, it follows the server's order.
     */
    public Vector getAvailableSubscriptionPlans(boolean orderByPrice) throws NotSupportedCallException, IOException, Exception {
        Vector result = new Vector();
        JSONObject response = handleSapiQuery("subscription/plan", "get", null, null, null, "GET");
        // A missing reply gives null rather than an empty Vector, so callers can tell no reply
        // from no plans.
        if (response == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot find available subscriptions");
            }
            result = null;
        } else {
            
            if (SapiHandler.hasError(response)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(response);
            }

            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                JSONArray infos  = data.getJSONArray("plans");
                for (int i=0; i<infos.length(); i++) {
                    JSONObject info = infos.getJSONObject(i);
                    String   name          = info.getString("name");
                    String   displayname   = info.getString("displayname");
                    String   description   = info.getString("description");
                    // Message, currency, quota and period are optional and become null when
                    // absent. The other keys are required, and price arrives as a string that must
                    // parse as a double, such as "4.99", or parseDouble throws
                    // NumberFormatException.
                    String   message       = info.has("message") ? info.getString("message") : null;
                    boolean  activatable   = info.getBoolean("activateable");
                    double   price         = Double.parseDouble(info.getString("price"));
                    String   currency      = info.has("currency") ? info.getString("currency") : null;
                    String   quota         = info.has("quota") ? info.getString("quota") : null;
                    String   period        = info.has("period") ? info.getString("period") : null;
                    boolean  defaultPlan   = info.getBoolean("default");
                    
                    SubscriptionPlan plan = new SubscriptionPlan(name, displayname, 
                                                                 description, message, 
                                                                 price, activatable, 
                                                                 currency, quota, period, defaultPlan);
                    // Insertion sort: the plan goes before the first entry with a strictly higher
                    // price, so equal prices keep server order. For example, prices 0, 5, 10 plus
                    // a new 5 give 0, 5, 5, 10, with the new plan third.
                    if (orderByPrice) {
                        // add with the price order
                        boolean added = false;
                        // First search and found the first item that has a price bigger than the plan price
                        for (int j=0; j<result.size(); j++) {
                            SubscriptionPlan sp = (SubscriptionPlan) result.get(j);
                            if (price < sp.getPrice()) {
                                // add here the plan
                                result.insertElementAt(plan, j);
                                added = true;
                                break;
                            }
                        }
                        // No dearer entry was found, which includes an empty Vector, so the plan
                        // goes last.
                        if (!added) {
                            result.addElement(plan);
                        }
                    } else {
                        result.addElement(plan);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Logs and returns null when the reply has no data object. Plan and status are required in the
     * subscription object, while nextrenewal and deletedate may be absent and become null.
     */
    public SubscriptionInfo getCurrentSubscriptionInfo() throws NotSupportedCallException, IOException, Exception {
        SubscriptionInfo info = null;
        JSONObject response = handleSapiQuery("subscription", "get", null, null, null, "GET");
        if (SapiHandler.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
           
        // Reached only when no error entry was found, since the error branch always throws.
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            JSONObject subscription = data.getJSONObject("subscription");
            
            String plan          = subscription.getString("plan");
            String nextRenewal   = subscription.has("nextrenewal") ? subscription.getString("nextrenewal") : null;
            String deleteDate    = subscription.has("deletedate") ? subscription.getString("deletedate") : null;
            String status        = subscription.getString("status");
            info = new SubscriptionInfo(plan, nextRenewal, deleteDate, status);
        } else { 
            Log.error(TAG_LOG, "Cannot find current subscription in server response");
        }
        return info;
    }

    /**
     * Sends a POST whose body nests only the plan name, as data.subscription.plan, for example
     * {"data":{"subscription":{"plan":"pro"}}}.
     */
    public SaveSubscriptionPlanResponse saveSubscriptionPlan(SubscriptionPlan plan) throws NotSupportedCallException, IOException, Exception {
        JSONObject subscription = new JSONObject();
        subscription.put("plan", plan.getName());
        
        JSONObject data = new JSONObject();
        data.put("subscription", subscription);
        
        JSONObject request = new JSONObject();
        request.put("data", data);

        JSONObject response = handleSapiQuery("subscription", "save", null, null, request, "POST");
        
        if (SapiHandler.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }  
        
        // Reached only without an error entry; a reply lacking data.subscription makes from throw
        // JSONException.
        return SaveSubscriptionPlanResponse.from(response);
    }
    
    /**
     * Requests plan details filtered by a name=planName parameter, with planName appended as is.
     * It parses the first entry of data.plans using the same required and optional keys as the
     * plan list.
     */
    public SubscriptionPlan getCurrentSubscriptionByPlan(String planName) throws NotSupportedCallException, IOException, Exception {
        SubscriptionPlan plan = null;
        
        Vector params = new Vector();
        params.addElement("name="+planName);
        JSONObject response = handleSapiQuery("subscription/plan", "get", params, null, null, "GET");
        
        if (SapiHandler.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        
        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            System.out.println("aaaa " + data.toString());
            // Only the first plan is used; an empty plans array makes getJSONObject(0) throw.
            JSONObject info  = data.getJSONArray("plans").getJSONObject(0);
            String   name          = info.getString("name");
            String   displayname   = info.getString("displayname");
            String   description   = info.getString("description");
            String   message       = info.has("message") ? info.getString("message") : null;
            boolean  activatable   = info.getBoolean("activateable");
            double   price         = Double.parseDouble(info.getString("price"));
            String   currency      = info.has("currency") ? info.getString("currency") : null;
            String   quota         = info.has("quota") ? info.getString("quota") : null;
            String   period        = info.has("period") ? info.getString("period") : null;
            boolean  defaultPlan   = info.getBoolean("default");
            
            plan = new SubscriptionPlan(name, displayname, 
                                                         description, message, 
                                                         price, activatable, 
                                                         currency, quota, period, defaultPlan);
        }
        return plan;
    }
    
    /**
     * Cancel the subscription plan
     * @throws SapiException
     */
    public void cancelSubscriptionPlan() throws NotSupportedCallException, IOException, Exception {
        JSONObject response = handleSapiQuery("subscription", "cancel", null, null, null, "POST");
        if (SapiHandler.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }
    
    /**
     * Unsubscribe means that the current subscription is cancelled.
     * @throws SapiException
     */
    public void unsubscribe() throws NotSupportedCallException, IOException, Exception {
        // Sends exactly the same subscription cancel POST as cancelSubscriptionPlan.
        JSONObject response = handleSapiQuery("subscription", "cancel", null, null, null, "POST");
        if (SapiHandler.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
    }

    /**
     * Single point where the handler reaches the server; every public method goes through it.
     */
    private JSONObject handleSapiQuery(String name, String action, Vector params, Hashtable headers, JSONObject request, String requestMethod) throws Exception {
        JSONObject resp = sapiHandler.query(name, action, params, headers, request, requestMethod);
        return resp;
    }

    private boolean hasError(JSONObject sapiResponse) {
        return sapiResponse == null ? false : sapiResponse.has("error");
    }

    /**
     * Always throws the shared unknown SapiException without reading the response's code or
     * message, so callers cannot tell server errors apart.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        throw SapiException.SAPI_EXCEPTION_UNKNOWN;
    }
    
    /**
     * Holds the subscription state the server returns after a save, all as strings; only from
     * creates instances, because the constructor is private.
     */
    public static class SaveSubscriptionPlanResponse {

        private String lastStatusChange;
        private String migrateToPlan;
        private String status;
        private String nextRenewal;
        private String activated;
        private String plan;

        private SaveSubscriptionPlanResponse() {
        }

        /**
         * Reads data.subscription and requires laststatuschange, status, nextrenewal, activated
         * and plan, any of which raises JSONException if missing. Only migratetoplan is read with
         * optString and may be absent.
         */
        public static SaveSubscriptionPlanResponse from(JSONObject json) throws JSONException {
            SaveSubscriptionPlanResponse sspr = new SaveSubscriptionPlanResponse();

            JSONObject subscription = json.getJSONObject("data")
                    .getJSONObject("subscription");

            sspr.setLastStatusChange(subscription.getString("laststatuschange"));
            sspr.setMigrateToPlan(subscription.optString("migratetoplan"));
            sspr.setStatus(subscription.getString("status"));
            sspr.setNextRenewal(subscription.getString("nextrenewal"));
            sspr.setActivated(subscription.getString("activated"));
            sspr.setPlan(subscription.getString("plan"));

            return sspr;
        }

        public String getLastStatusChange() {
            return lastStatusChange;
        }

        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }

        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }

        public String getActivated() {
            return activated;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }

        public String getPlan() {
            return plan;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }
    }
    
}
