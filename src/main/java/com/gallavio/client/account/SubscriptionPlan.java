/*
 * Value object for one subscription plan as listed by the server, built by SubscriptionHandler
 * from each plan entry. Name, display name, description, message, price and activatable are fixed
 * at construction. Currency, quota, period and the default flag can also be changed through
 * setters. The two constants name the period strings forever and month.
 */
package com.gallavio.client.account;

/**
 * This class represents a subscription plan.
 */
public class SubscriptionPlan {
    
    public static final String SUBSCRIPTION_PERIOD_FOREVER = "forever";
    public static final String SUBSCRIPTION_PERIOD_MONTH = "month";
    
    private String name;
    private String displayName;
    private String description;
    /**
     * Null when SubscriptionHandler built the plan from an entry without a message; currency,
     * quota and period behave the same way.
     */
    private String message;
    /**
     * Parsed from a string by the handler, and used as the sort key when plans are listed in price
     * order.
     */
    private double price;
    private boolean activatable;
    private String currency;
    /**
     * Kept as the server's string, not converted to a number.
     */
    private String quota;
    private String period;
    private boolean defaultPlan;
    
    public SubscriptionPlan(String name, String displayName, String description, 
            String message, double price, boolean activatable, String currency, 
            String quota, String period, boolean defaultPlan) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.activatable = activatable;
        this.price = price;
        this.message = message;
        this.currency = currency;
        this.quota = quota;
        this.period = period;
        this.defaultPlan = defaultPlan;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }
    
    public double getPrice() {
        return price;
    }
    
    public boolean isActivatable() {
        return activatable;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public boolean isDefaultPlan() {
        return defaultPlan;
    }

    public void setDefaultPlan(boolean defaultPlan) {
        this.defaultPlan = defaultPlan;
    }
}
