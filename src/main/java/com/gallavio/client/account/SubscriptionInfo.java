/*
 * Holds an account's current subscription as the server reports it: the plan name, next renewal,
 * delete date and status strings. Callers can also attach a SubscriptionPlan later with
 * setSubscriptionPlan. hasStatus compares the status against the three status constants.
 */
package com.gallavio.client.account;

/**
 * This class represents the current subscription of an account.
 */
public class SubscriptionInfo {
    
    public static final String SUBSCRIPTION_STATUS_ACTIVE = "active";
    public static final String SUBSCRIPTION_STATUS_CANCELLED = "canceled";
    public static final String SUBSCRIPTION_STATUS_PAYMENT_REQUIRED = "payment_required";
    
    private String plan;
    private String nextRenewal;
    private String status;
    private String deleteDate;
    
    /**
     * Stays null until setSubscriptionPlan is called; SubscriptionHandler never fills it.
     */
    private SubscriptionPlan subscriptionPlan = null;
    
    /**
     * Leaves deleteDate null.
     */
    public SubscriptionInfo(String plan, String nextRenewal, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.status = status;
    }
    
    public SubscriptionInfo(String plan, String nextRenewal, String deleteDate, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.status = status;
        this.deleteDate = deleteDate;
    }
    
    public String getPlan() {
        return plan;
    }
    
    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }
    
    public SubscriptionPlan getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * Uses equals on the stored status, so a null status throws NullPointerException; for example,
     * hasStatus(SUBSCRIPTION_STATUS_CANCELLED) matches the string canceled.
     */
    public boolean hasStatus(String subscriptionStatus) {
        return getStatus().equals(subscriptionStatus);
    }
}
