/*
 * On a background thread, checks whether the user has the NOQUOTA role and a canceled subscription
 * that has a deletion date. If both hold, it shows an OK dialog with the whole days left until
 * deletion. The dialog appears at most once per session, tracked by a flag in the shared
 * configuration. Role and subscription handlers are built from that configuration on each check. A
 * failure at any step is logged and ends the check.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to handle the grace period dialog.
 */
public class GracePeriodHandler {
    private static final String TAG_LOG = "GracePeriodHandler";

    private static final int PERIOD = 7;

    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;

    /**
     * Configuration and localization are read from the controller once, here, and reused by every
     * later check.
     */
    public GracePeriodHandler(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
    }

    /**
     * check if the current user state shall show the grace period warning and, eventually,
     * starts a dialog.
     *
     */
    public void checkStatus(final Screen screen) {
        (new Thread(new Runnable() {
            // The lookups and the dialog call all run on this new thread, so checkStatus returns
            // to its caller at once.
            public void run() {
                // if it is in no quota, shows the warning
                if(isNoquota()) {
                    // getCurrentSubscriptionInfo returns null when its lookup fails; getDeleteDate
                    // then throws, and this catch logs it, so the check ends without a dialog.
                    try {
                        // retrieve the subscription info
                        SubscriptionInfo currentPlan = getCurrentSubscriptionInfo();
                        String deleteDate = currentPlan.getDeleteDate();

                        // if it is canceled and a deletion date is provided
                        if(currentPlan.hasStatus("canceled") && !StringUtil.isNullOrEmpty(deleteDate)) {
                            dialogWarningForAccountInGracePeriod(deleteDate,screen);
                        }
                    } catch (Exception e) {
                        Log.error(TAG_LOG,"error checking subscription info ", e);
                    }
                }
            }
        })).start();
    }

    /**
     * Gets the roleHandler.
     *
     * @return instance of <class>RoleHandler</class>.
     * @see RoleHandler
     */
    protected RoleHandler getRoleHandler() {
        // A new handler is built from the configuration on every call; because the method is
        // protected, a subclass can return a different one.
        return new RoleHandler(configuration);
    }

    private void dialogWarningForAccountInGracePeriod(String delete, Screen screen) {

        try {
            Calendar deleteDate = DateUtil.parseDateTime(delete);
            Calendar calendar = Calendar.getInstance();
            long nowUTCinMillis = calendar.getTimeInMillis();//UTC in milliseconds
            Long diffDate = (deleteDate.getTimeInMillis() - nowUTCinMillis);
            // toDays truncates toward zero. A deletion 36 hours away gives 1, one 20 hours away
            // gives 0, and one 30 hours in the past gives -1.
            long days = TimeUnit.MILLISECONDS.toDays(diffDate);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "deletionDate: "
                        +deleteDate.getTime() +". nowDate: "+calendar.getTime()
                        +"\ndiff between dates in millisecond: "+ diffDate
                        + "\ndate in days granularity rounded down: " + days);
            }
            // The flag is set only after the dialog call returns, so if showing it throws, the
            // flag stays false and a later check tries again.
            if(!configuration.isGracePeriodPopUpAlreadyShownInSession()) {
                showGracePeriodMessage(screen, days);
                configuration.setGracePeriodPopUpAlreadyShownInSession(true);
            }
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve subscription plan",ex);
        }
    }

    private void showGracePeriodMessage(Screen screen, long remainingDays) {
        Log.debug(TAG_LOG,"showing grace period message");
        String msg = localization.getLanguage("grace_period_message_upon_access");
        // The ${N} placeholder in the localized text receives the day count, for example 3 when
        // deletion is three to four days away.
        msg = StringUtil.replaceAll(msg, "${N}", Long.toString(remainingDays));
        // The null runnable means OK triggers no extra action, and false is passed as the
        // cancelable flag.
        controller.getDisplayManager().showOkDialog(screen, msg, localization.getLanguage("dialog_ok"), null, false);
    }

    /**
     * The native notification status is never shown.
     */
    public boolean nativeNotificationStatusShallBeShown() { return false;}

    /**
     * Returns null instead of throwing when the handler fails, so callers must handle a null plan.
     */
    protected SubscriptionInfo getCurrentSubscriptionInfo() {
        SubscriptionInfo currentSubscriptionInfo = null;
        try {
            currentSubscriptionInfo = getSubscriptionHandler().getCurrentSubscriptionInfo();
            Log.debug(TAG_LOG, "got current subscription: " + currentSubscriptionInfo);
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get current subscription", e);
        }
        return currentSubscriptionInfo;
    }

    private long getDaysUntil(long dateInMillis) {
        Calendar calendar = Calendar.getInstance();
        long nowUTCinMillis = calendar.getTimeInMillis();//UTC in milliseconds
        Long diffDate = (dateInMillis - nowUTCinMillis);
        long days = TimeUnit.MILLISECONDS.toDays(diffDate);
        return days;
    }

    public void showNativeNotification() {}

    protected SubscriptionHandler getSubscriptionHandler() {
        return new SubscriptionHandler(configuration);
    }

    private boolean isNoquota() {
        boolean noquota = false;
        try {
            // Any failure while reading roles leaves noquota false, so no warning is shown in that
            // case.
            noquota = getRoleHandler().getRoles().contains(UserRole.NOQUOTA);
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get user roles", e);
        }

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checking if user is in noquota: " + noquota);
        }

        return noquota;
    }
}
