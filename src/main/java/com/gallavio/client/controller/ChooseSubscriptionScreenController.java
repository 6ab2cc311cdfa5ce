/*
 * Drives the subscription-choice screen as a small state machine: setStatus turns an integer
 * status and a plan name into dialogs, screen switches or background work, and the dialog
 * callbacks call setStatus again. InitSubscriptionsThread loads the available plans and the
 * current subscription, takes the current plan out of the list, and hands both to the screen. A
 * purchase usually runs from the terms dialog to the accept-plan dialog, then PROCEED_TO_PURCHASE,
 * then UpdateSubscriptionThread. The worker threads share one progress dialog whose id sits in a
 * static field. On success they show a message and call exit, which opens the next screen in the
 * flow and saves that this screen was shown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class ChooseSubscriptionScreenController {

    /**
     * Has no case in setStatus, so setting it only records the value; every cancel or "no"
     * callback uses it to leave the flow without further action.
     */
    public static final int IDLE = -1;

    /**
     * Codes dispatched by setStatus; any other value is stored but triggers nothing.
     */
    public static final int SHOW_TERMS_DIALOG = 0;
    public static final int SHOW_PURCHASE_DIALOG = 1;
    public static final int PROCEED_TO_PURCHASE = 2;
    public static final int SHOW_TERMS_ACTIVITY = 3;
    public static final int CONTINUE = 4;
    public static final int EXIT = 5;
    public static final int CANCEL_RENEWAL = 6;
    public static final int RENEW = 7;

    /**
     * Key under which the plan name is put in the map passed to the terms screen by
     * SHOW_TERMS_ACTIVITY.
     */
    public static final String BUNDLE_PLAN = "plan";


    private static final String TERMS_FIELD = "accepted-terms-and-conditions";

    private static final String TAG_LOG = ChooseSubscriptionScreenController.class.getSimpleName();

    /**
     * Static, so all instances share it: id of the progress dialog currently shown, or -1 when
     * there is none.
     */
    private static int pDialogId = -1;

    private Controller controller                = null;
    private ChooseSubscriptionScreen screen      = null;
    private Configuration configuration          = null;
    private Localization localization            = null;
    private DisplayManager displayManager         = null;
    private SubscriptionHandler subscriptionHandler;
    /**
     * Filled by InitSubscriptionsThread without the current plan; getCorrectPlanByName searches
     * it, so it must be loaded before any plan lookup by name.
     */
    private Vector<SubscriptionPlan> available;
    /**
     * Set only through setCurrentPlan in this class; the cancel, renew and accept dialogs and
     * managePaymentRequiredMethod read its name, price and currency.
     */
    protected SubscriptionPlan currentPlan          = null;
    /**
     * Set by InitSubscriptionsThread; its next-renewal date fills the cancel and renew dialogs.
     */
    protected SubscriptionInfo currentPlanInfo      = null;
    /**
     * When non-null, startPurchaseProcess skips the terms dialog, and a failed load hides the
     * screen.
     */
    private String action;
    private int status;
    /**
     * Sentinel plan name used by the one-argument setStatus; accepting the terms with this name
     * exits instead of opening the purchase dialog.
     */
    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";

    /**
     * Only wires collaborators and starts at IDLE; nothing is loaded until initScreen is called.
     */
    public ChooseSubscriptionScreenController(Controller controller, ChooseSubscriptionScreen screen, String action) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.screen = screen;
        this.subscriptionHandler = new SubscriptionHandler(controller.getConfiguration());
        this.status = IDLE;
        this.action = action;
    }

    /**
     * Initialize the info shown in the screen
     */
    public void initScreen() {
        // Loading runs off the calling thread, so the screen is filled only when the thread
        // finishes.
        new InitSubscriptionsThread().start();
    }

    /**
     * Initialize the info shown in the screen
     */
    public void initScreen(SubscriptionInfo current, Vector available) {
        // If either value is null, both are fetched again through the handler; otherwise they go
        // straight to the screen, and the available and currentPlanInfo fields are left as they
        // were.
        if (current == null || available == null) {
            initScreen();
        } else {
            screen.setSubscriptions(available, current);
        }
    }

    private void showProgressDialog(Runnable onCancelEvent) {
        String msg = localization.getLanguage("message_please_wait");
        // The id is kept so hideProgressDialog can dismiss this dialog later from a worker
        // thread's finally block.
        pDialogId = displayManager.showProgressDialog(screen, msg, onCancelEvent);
    }

    private void hideProgressDialog() {
        // Skips the dismiss when no dialog is recorded, and the reset to -1 makes a second call do
        // nothing.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    /**
     * Update the subscription with the new one selected
     * @param plan the new subscription selected
     * @param avoidMessage if true, the update is started even if the plan is
     * not activatable, without showing the not activatable message.
     */
    public void updateSubscriptionPlan(SubscriptionPlan plan, boolean avoidMessage) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateSubscription: " + plan.getName());
        }
        // The renew path passes true, so saving the current plan again is not blocked by its
        // activatable flag.
        if(avoidMessage || plan.isActivatable()) {
            new UpdateSubscriptionThread(plan).start();
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The selected subscription is not activatable: " + plan.getDisplayName());
            }
            // The plan's own message explains why it cannot be activated.
            String message = getErrorMessageFromPlanMessage(plan.getMessage());
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }
    }

    /**
     * Starts from the not-activatable template and puts the plan message into ${DETAILS}; a null
     * plan message gives the generic error text instead.
     */
    protected String getErrorMessageFromPlanMessage(String planMessage)
    {
        String message = localization.getLanguage("choosesubscription_msgNotActivatable");

        if(planMessage==null){
            message = localization.getLanguage("status_generic_error");
        }else{
            message = StringUtil.replaceAll(message, "${DETAILS}", planMessage);
        }
        return message;
    }

    public void exit() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exit");
        }
        // CHOOSE_SUBSCRIPTION_SCREEN_ID is the screen id passed to the flow navigator to find where
        // to go after this screen.
        final int nextScreenId = controller.getAppFlowNavigator().getNextScreenInFlow(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        // The next screen is shown before this one is hidden.
        try {
            displayManager.showScreen(nextScreenId);
            displayManager.hideScreen(screen);
         } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", e);
        } finally {
            configuration.setSubscriptionScreenAlreadyShown(true);
            configuration.save();
        }
    }

    public void startPurchaseProcess(SubscriptionPlan plan) {
        // A non-null action or already accepted terms goes straight to the purchase dialog;
        // SHOW_TERMS_DIALOG may still skip the terms itself, as its own check shows.
        if (action != null || configuration.getTermsAndConditionsAccepted()) {
            setStatus(SHOW_PURCHASE_DIALOG, plan.getName());
        } else {
            setStatus(SHOW_TERMS_DIALOG, plan.getName());
        }
    }

    /**
     * Uses the sentinel plan name, so branches that need a real plan find no match.
     */
    public void setStatus(int st) {
        status = st;
        setStatus(status, NOT_SPECIFIED_PLAN);
    }

    /**
     * Records the status, then runs the step for it; callbacks from the dialogs opened here call
     * this again, which moves the flow on.
     */
    public void setStatus(int st, String plan) {
        status = st;
        switch (status) {
            case (SHOW_TERMS_DIALOG): {
                // Terms are asked only when the customization shows them at login and they are not
                // yet accepted; otherwise the plan confirmation comes at once.
                if (controller.getCustomization().isTermsAndConditionsShownAtLogin() && !configuration.getTermsAndConditionsAccepted()) {
                    showTermsAndConditionsDialog(plan);
                } else {
                    showAcceptPlanDialog(plan);
                }
            }
            break;
            case (SHOW_PURCHASE_DIALOG): {
                showAcceptPlanDialog(plan);
            }
            break;
            case (PROCEED_TO_PURCHASE): {
                // Looks the plan up by name in available, then applies the activatable check
                // before saving.
                updateSubscriptionPlan(getCorrectPlanByName(plan), false);
            }
            break;
            case (SHOW_TERMS_ACTIVITY): {
                Hashtable<String, String> map = new Hashtable<String, String>();
                map.put(BUNDLE_PLAN, plan);
                // This screen is hidden, and the terms screen gets the plan name under BUNDLE_PLAN
                // so the purchase can go on from there.
                displayManager.hideScreen(screen);
                // TERMS_OF_SERVICE_SCREEN_ID is the screen id of the terms screen opened with that
                // bundle.
                displayManager.showScreen(Controller.TERMS_OF_SERVICE_SCREEN_ID, map);
            }
            break;
            case (CONTINUE): {
                // Same test as SHOW_TERMS_DIALOG, so this path always opens the terms dialog, with
                // the sentinel plan, and accepting it then exits.
                if (controller.getCustomization().isTermsAndConditionsShownAtLogin() && !configuration.getTermsAndConditionsAccepted()) {
                    setStatus(SHOW_TERMS_DIALOG);
                } else {
                    setStatus(EXIT);
                }
            }
            break;
            case (EXIT): {
                exit();
            }
            break;
            case (CANCEL_RENEWAL): {
                showCancelSubscription();
            }
            break;
            case (RENEW): {
                showRenewSubscription();
            }
            break;
        }
    }

    /**
     * Continue starts CancelSubscriptionThread and cancel goes back to IDLE; currentPlan and
     * currentPlanInfo must already be set.
     */
    protected void showCancelSubscription() {
        Runnable firstAction;
        Runnable secondAction;

        firstAction = new Runnable() {
            public void run() {
                new CancelSubscriptionThread().start();
            }
        };

        secondAction = new Runnable() {
            public void run() {
                setStatus(IDLE);
            }
        };

        String message = localization.getLanguage("dialog_cancel_renewal");
        message = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayName());

        // The next-renewal text is parsed to a Calendar, and its epoch milliseconds are formatted
        // by localization.
        final Calendar cal = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
        String date = localization.getDateLocated(cal.getTime().getTime());

        // The same date fills both placeholders, so a template can use either one.
        message = StringUtil.replaceAll(message, "${EXPIRATION_DATE}", date);
        message = StringUtil.replaceAll(message, "${NEXT_RENEWAL}", date);


        displayManager.askGeneralTwoAnswersQuestion(screen, message,
                                                    firstAction, localization.getLanguage("dialog_continue"),
                                                    secondAction, localization.getLanguage("dialog_cancel"),
                                                    0);

    }

    /**
     * Fills the current plan's name, price and currency into a payment-required template.
     */
    public String managePaymentRequiredMethod(String message){

        String s = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayName());
        String price = String.valueOf(currentPlan.getPrice());
        // Pads one decimal digit to two: text "9.5" has ".5", of length 2, and becomes "9.50";
        // "9.99" and text without a dot are left as they are.
        if(price.contains(".") && price.substring(price.indexOf(".")).length()==2){
            price += "0";
        }
        s = StringUtil.replaceAll(s, "${PRICE}",price );
        s = StringUtil.replaceAll(s, "${CURRENCY}", currentPlan.getCurrency());

        return s;
    }

    /**
     * Continue saves the current plan again through updateSubscriptionPlan with avoidMessage true;
     * cancel goes back to IDLE.
     */
    protected void showRenewSubscription() {
        Runnable firstAction;
        Runnable secondAction;

        firstAction = new Runnable() {
            public void run() {
                updateSubscriptionPlan(currentPlan,true);
            }
        };

        secondAction = new Runnable() {
            public void run() {
                setStatus(IDLE);
            }
        };

        String message = localization.getLanguage("dialog_enable_renewal");
        message = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayName());
        String price = String.valueOf(currentPlan.getPrice());
        if(price.contains(".") && price.substring(price.indexOf(".")).length()==2){
            price += "0";
        }
        message = StringUtil.replaceAll(message, "${PRICE}",price );
        message = StringUtil.replaceAll(message, "${CURRENCY}",currentPlan.getCurrency());

        // The renewal date is formatted the same way as in the cancel dialog.
        final Calendar cal = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
        String date = localization.getDateLocated(cal.getTime().getTime());
        message = StringUtil.replaceAll(message, "${RENEWAL_DATE}", date);

        displayManager.askGeneralTwoAnswersQuestion(screen, message,
                firstAction, localization.getLanguage("dialog_continue"),
                secondAction, localization.getLanguage("dialog_cancel"),
                0);

    }

    /**
     * Offers three answers: the button labelled with the terms text opens the terms screen, accept
     * records the acceptance, and cancel goes back to IDLE.
     */
    private void showTermsAndConditionsDialog(final String planName) {
          String message = localization.getLanguage("accept_terms");
          String text = localization.getLanguage("common_lblTermsAndConditions");
          message = StringUtil.replaceAll(message, "${TERMS_AND_CONDITIONS}", text);
          String accept = localization.getLanguage("accept_button");
          Runnable yesAction = new Runnable() {
            public void run() {
                TermsAndConditionsHandler terms = new TermsAndConditionsHandler(controller);
                // Acceptance is stored both through the handler and in the local configuration,
                // which the later terms checks read.
                terms.saveAcceptanceStatus(true);

                configuration.setTermsAndConditionsAccepted(true);
                configuration.save();
                // With the sentinel name there is no plan to buy, so the flow exits; otherwise the
                // purchase confirmation follows.
                if(NOT_SPECIFIED_PLAN.equals(planName))
                    setStatus(EXIT);
                else
                    setStatus(SHOW_PURCHASE_DIALOG, planName);
            }
        };
        String cancel = localization.getLanguage("cancel_button");
        Runnable no = new Runnable() {
            public void run() {
                setStatus(IDLE);
            }
        };
        Runnable rt = new Runnable() {
            public void run() { setStatus(SHOW_TERMS_ACTIVITY, planName);
            }
        };
        displayManager.askGeneralTwoAnswersQuestion(screen, message,
                                                    rt, text,
                                                    yesAction, accept,
                                                    no, cancel, 0);
    }

    /**
     * The template names the current subscription when one is known; if planName matches no
     * available plan, no dialog is shown and the status stays as set.
     */
    protected void showAcceptPlanDialog(final String planName) {
        String message;
        if(currentPlan!=null){
            message = localization.getLanguage("dialog_subscribe_with_current_plan");
            message = StringUtil.replaceAll(message, "${CURRENT_SUBSCRIPTION}", currentPlan.getDisplayName());
        }else{
            message = localization.getLanguage("dialog_subscribe");
        }
        SubscriptionPlan plan = getCorrectPlanByName(planName);
        if (plan != null) {
            message = StringUtil.replaceAll(message, "${SUBSCRIPTION}", plan.getDisplayName());
            Runnable yesAction = new Runnable() {
                public void run() {
                    // Yes leads to PROCEED_TO_PURCHASE, which looks up the same name again and
                    // starts the update.
                    setStatus(PROCEED_TO_PURCHASE, planName);
                }
            };
            Runnable noAction = new Runnable() {
                public void run() {
                    setStatus(IDLE);
                }
            };
            String summaryText = localization.getLanguage("choosesubscription_unsubscription_confirmation_alert_message_2");
            displayManager.askYesNoQuestion(screen, message, yesAction, noAction, summaryText, 0L);
        }
    }

    /**
     * Linear search by exact name that returns the first match, or null when none matches.
     */
    protected SubscriptionPlan getCorrectPlanByName(String plan){
        SubscriptionPlan match;
        for (int i = 0; i < available.size(); i++) {
            if (available.get(i).getName().equals(plan)) {
                match = available.get(i);
                return match;
            }
        }
        return null;
    }

    public SubscriptionPlan getCurrentPlan() {
        return currentPlan;
    }

    public void setCurrentPlan(SubscriptionPlan currentPlan) {
        this.currentPlan = currentPlan;
    }

    /**
     * Cancels renewal on a worker thread and reports the outcome on the screen.
     */
    protected class CancelSubscriptionThread extends Thread {
        
        public CancelSubscriptionThread() {
        }

        public void run() {
            try {
                // No cancel callback is given, and the finally block dismisses the dialog whether
                // the call succeeds or fails.
                showProgressDialog(null);
                subscriptionHandler.cancelSubscriptionPlan();
                updateSucceeded();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to change subscription", ex);
                updateFailed(ex);
            } finally {
                hideProgressDialog();
            }
        }

        protected void updateSucceeded() {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }
            String message = localization.getLanguage("choosesubscription_msgUpdateSucceeded");
            displayManager.showMessage(screen, message);
            // After a successful cancellation the flow leaves this screen.
            exit();
        }

        private void updateFailed(Exception ex) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update failed");
            }
            String message;
            String details = getMessageFromException(ex);
            // If the mapped text is the generic error, it is shown alone; otherwise it is put into
            // ${MESSAGE} of the failure template, so an IOException shows the failure text with
            // the network-error detail.
            if (localization.getLanguage("status_generic_error").equals(details)) {
                message = details;
            } else {
                message = localization.getLanguage("choosesubscription_msgUpdateFailed");
                message = StringUtil.replaceAll(message, "${MESSAGE}", getMessageFromException(ex));
            }
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private String getMessageFromException(Exception ex) {
            String message;
            // PaymentRequiredException is tested first, then IOException; anything else maps to
            // the generic error text.
            if (ex instanceof PaymentRequiredException) {
                message = localization.getLanguage("status_payment_required");
            } else if (ex instanceof IOException) {
                message = localization.getLanguage("status_network_error");
            } else {
                message = localization.getLanguage("status_generic_error");
            }
            return message;
        }

    }

    /**
     * Saves the chosen plan on a worker thread; the save's response decides the success message.
     */
    protected class UpdateSubscriptionThread extends Thread {
        
        private SubscriptionPlan plan;

        public UpdateSubscriptionThread(SubscriptionPlan plan) {
            this.plan = plan;
        }

        public void run() {
            try {
                showProgressDialog(null);
                // Progress is shown before the save, and updateSucceeded runs on this thread once
                // the handler returns.
                final SubscriptionHandler.SaveSubscriptionPlanResponse response = subscriptionHandler.saveSubscriptionPlan(plan);
                updateSucceeded(response);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to change subscription", ex);
                updateFailed(ex);
            } finally {
                hideProgressDialog();
            }
        }

        protected void updateSucceeded(final SubscriptionHandler.SaveSubscriptionPlanResponse response) {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }

            // A pending credentials check triggers a login through the platform authentication
            // controller before the message is shown.
            if(configuration.getCredentialsCheckPending()){
               PlatformFactory.createAuthenticationController(screen,controller).login(false);
            }

            String message = localization.getLanguage("choosesubscription_msgUpdateSucceeded");
            // If we have the scheduled changes show them instead
            if(StringUtil.isNotNullNorEmpty(response.getMigrateToPlan())){

                String migrateToPlan = response.getMigrateToPlan();
                message = localization.getLanguage("choosesubscription_msgUpdateSucceeded_migratetoplan");
                message = message.replace("${MIGRATETOPLAN}", migrateToPlan);

                // Both branches show the response's next-renewal date in the expiration
                // placeholder.
                final Calendar cal = DateUtil.parseDateTime(response.getNextRenewal());
                String date = localization.getDateLocated(cal.getTime().getTime());
                message = message.replace("${EXPIRATION_DATE}", date);

            }else if (StringUtil.isNotNullNorEmpty(response.getPlan())){

                String plan = response.getPlan();
                message = localization.getLanguage("choosesubscription_msgUpdateSucceeded_plan");
                message = message.replace("${PLAN}", plan);

                final Calendar cal = DateUtil.parseDateTime(response.getNextRenewal());
                String date = localization.getDateLocated(cal.getTime().getTime());
                message = message.replace("${EXPIRATION_DATE}", date);

            }
            displayManager.showMessage(screen, message);
            // A successful save always leaves this screen.
            exit();
        }

        /**
         * Same message choice as the cancel thread: the generic error is shown alone, other texts
         * fill ${MESSAGE}.
         */
        private void updateFailed(Exception ex) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update failed");
            }
            String message;
            String details = getMessageFromException(ex);
            if (localization.getLanguage("status_generic_error").equals(details)) {
                message = details;
            } else {
                message = localization.getLanguage("choosesubscription_msgUpdateFailed");
                message = StringUtil.replaceAll(message, "${MESSAGE}", getMessageFromException(ex));
            }
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private String getMessageFromException(Exception ex) {
            String message;
            if (ex instanceof PaymentRequiredException) {
                message = localization.getLanguage("status_payment_required");
            } else if (ex instanceof IOException) {
                message = localization.getLanguage("status_network_error");
            } else {
                message = localization.getLanguage("status_generic_error");
            }
            return message;
        }

    }

    /**
     * Loads the plans and the current subscription, links them and fills the screen.
     */
    private class InitSubscriptionsThread extends Thread {
        
        public void run() {
            try {
                available = subscriptionHandler.getAvailableSubscriptionPlans(true);
                currentPlanInfo = subscriptionHandler.getCurrentSubscriptionInfo();
                // This local name hides the currentPlan field, so loading never sets that field.
                String currentPlan = currentPlanInfo.getPlan();
                for(int i=0; i<available.size(); i++) {
                    SubscriptionPlan subPlan = (SubscriptionPlan) available.elementAt(i);
//                  Match the current subscription
                    if (currentPlanInfo != null && currentPlan.equals(subPlan.getName())) {
                        currentPlanInfo.setSubscriptionPlan(subPlan);
                        available.remove(subPlan);
                        break;
                    }
                }

                // When no name matched, the handler is asked for the plan by name; it is removed
                // by equality if the list holds it, otherwise by a matching name or display name.
                if(currentPlanInfo.getSubscriptionPlan()==null){
                    SubscriptionPlan currentPlanContained = subscriptionHandler.getCurrentSubscriptionByPlan(currentPlan);
                    currentPlanInfo.setSubscriptionPlan(currentPlanContained);
                    if(available.contains(currentPlanContained)){
                        available.remove(currentPlanContained);
                    }else{
                        for (int i = 0; i < available.size(); i++) {
                            final SubscriptionPlan auxPlan = ((SubscriptionPlan) (available.elementAt(i)));
                            if(currentPlanContained.getName().equals(auxPlan.getName()) || currentPlanContained.getDisplayName().equals(auxPlan.getDisplayName())){
                                available.remove(i);
                            }
                        }

                    }
                }

                // The screen gets the list without the current plan, together with the linked
                // subscription info.
                screen.setSubscriptions(available, currentPlanInfo);
            } catch (Exception ex) {
                // Any exception in loading or matching ends here, and the screen is not filled.
                Log.error(TAG_LOG, "Failed to retrieve subscriptions", ex);
                initFailed(ex);
            }
        }

        private void initFailed(Exception ex) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions init failed");
            }
            String message = localization.getLanguage("choosesubscription_msgGetSubscriptionFailed");
            displayManager.showMessage(screen, message);
            // With a non-null action the screen is hidden, since there is nothing to choose from.
            if(action != null){
                displayManager.hideScreen(screen);
            }
        }
    }
}
