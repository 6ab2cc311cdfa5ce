/*
 * Screen contract that receives a raw list of subscriptions together with the active one, and
 * declares two string constants shared with callers.
 */
package com.gallavio.client.ui;

import com.gallavio.client.account.SubscriptionInfo;

import java.util.Vector;

public interface ChooseSubscriptionScreen extends Screen {

    String PAYMENT_REQUIRED = "paymentRequired";
    String UPDATE_PLAN = "updatePlan";

    public void setSubscriptions(Vector subscriptionInfoList, 
                                 SubscriptionInfo activeSubscription);

}
