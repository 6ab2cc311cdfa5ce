/*
 * Lists subscription plans, shows the current plan and hands every user choice to
 * ChooseSubscriptionScreenController. onCreate builds the controller and either rebuilds the plans
 * saved in the bundle or asks the controller to load them. The controller then calls
 * setSubscriptions, which stores the data in fields and fills the layout on the UI thread.
 * onSaveInstanceState flattens those fields into ParcelablePlan and ParcelablePlanInfo objects so
 * a recreated activity can skip reloading. The launching intent's action ("updatePlan",
 * "paymentRequired") decides which controls appear.
 */
package com.gallavio.android.activities;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.util.DateUtil;

import java.util.Calendar;
import java.util.Vector;

/**
 * AndroidChooseSubscriptionScreen provides a list of subscription plans to customers.
 *
 */
public class AndroidChooseSubscriptionScreen extends BasicActivity implements ChooseSubscriptionScreen {

    private static final String TAG_LOG = AndroidChooseSubscriptionScreen.class.getSimpleName();
    /**
     * Substring matched case-insensitively against each plan's description; any plan whose
     * description contains it gets no button in setSubscriptions.
     */
    private static final String IS_DEFAULT_PLAN_DESCRIPTION = "free";

    /**
     * Set only inside setSubscriptions and read by onSaveInstanceState; while still null, nothing
     * is saved for this field.
     */
    private Vector<SubscriptionPlan> availablePlans = null;
    private SubscriptionInfo currentPlan = null;

    private ChooseSubscriptionScreenController chooseSubscriptionScreenController;
    /**
     * Action of the launching intent. It is passed to the controller and also hides the Continue
     * button and shows the payment message for specific values.
     */
    private String action;

    private Localization localization;
    private Customization customization;

    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();
        Intent intent = getIntent();
        action = intent.getAction();

        setContentView(R.layout.actchoosesubscription);

        setTitle(localization.getLanguage("accountsettings_btnSubscription"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chooseSubscriptionScreenController =
                new ChooseSubscriptionScreenController(appInitializer.getController(), this, action);

        // Saved data is reused only when both keys are present. onSaveInstanceState writes
        // "available" only for a non-empty list and "current" only for a non-null plan, so either
        // missing piece sends control to the plain initScreen() below.
        boolean initialized = false;
        if(icicle != null) {
            Parcelable current = icicle.getParcelable("current");
            Parcelable[] available = icicle.getParcelableArray("available");

            if((current != null) && (available != null)) {
                SubscriptionInfo currentSI =
                        ((ParcelablePlanInfo)current).getSubscriptionInfo();

                Vector<SubscriptionPlan> availableSP =
                        new Vector<SubscriptionPlan>();
                // Each entry is cast to ParcelablePlan, matching the array type
                // onSaveInstanceState stores.
                for(int i=0; i<available.length; ++i) {
                    SubscriptionPlan sp =
                            ((ParcelablePlan)available[i]).getPlan();
                    availableSP.add(sp);
                }

                chooseSubscriptionScreenController.initScreen(currentSI, availableSP);
                initialized = true;
            }
        }

        if(!initialized) {
            // No usable saved state, so the controller loads the plans itself and later reports
            // them through setSubscriptions.
            chooseSubscriptionScreenController.initScreen();
        }


        Button choosesubscription_btnContinue =
                (Button) findViewById(R.id.choosesubscription_btncontinue);

        choosesubscription_btnContinue.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Continue hands the controller status code 4; the controller decides what that
                // code means.
                chooseSubscriptionScreenController.setStatus(4);
            }
        });

        // The null check comes first because the activity may be started without an action; for
        // "updatePlan" or "paymentRequired" the Continue button is removed from the layout.
        if ((action != null) && (action.equals("updatePlan") || action.equals("paymentRequired"))) {
            choosesubscription_btnContinue.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	
        super.onSaveInstanceState(outState);
        // An empty list is deliberately not saved, which also makes the restore path in onCreate
        // fall back to a fresh load.
        if((availablePlans != null) && (availablePlans.size() > 0)) {
            ParcelablePlan[] parray = new ParcelablePlan[availablePlans.size()];
            for(int i=0;i<parray.length; ++i) {
                parray[i] = new ParcelablePlan(availablePlans.elementAt(i));
            }
            outState.putParcelableArray("available", parray);
        }
        if(currentPlan != null) {
            outState.putParcelable("current", new ParcelablePlanInfo(currentPlan));
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        // The action bar's up arrow behaves like the back key; every other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                result = true;
                break;

            default:
                result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    /**
     * Called by the controller with a raw Vector whose elements are cast to SubscriptionPlan.
     * Field assignment and all view changes are posted to the UI thread together, so the saved
     * fields always match what was last drawn.
     */
    public void setSubscriptions(final Vector available, final SubscriptionInfo current) {

        runOnUiThread(new Runnable() {
            public void run() {
                availablePlans = available;
                currentPlan = current;

                // set the current plan
                if ((current != null) && (current.getSubscriptionPlan() != null)) {

                    chooseSubscriptionScreenController.setCurrentPlan(current.getSubscriptionPlan());

                    // The payment-required text is built by the controller from the localized
                    // template and shown only for the "paymentRequired" action.
                    if ((action != null) && action.equals("paymentRequired")) {
                        // show message
                        TextView choosesubscription_paymentRequired =
                                (TextView) findViewById(R.id.choosesubscription_paymentRequired);
                        choosesubscription_paymentRequired.setText(
                                chooseSubscriptionScreenController.managePaymentRequiredMethod(
                                        localization.getLanguage("choosesubscription_lblPaymentRequired")));
                        choosesubscription_paymentRequired.setVisibility(View.VISIBLE);
                    }

                    String currentSub = current.getSubscriptionPlan().getDisplayName()+"\n"+
                            current.getSubscriptionPlan().getDescription();

                    TextView currentSubscription =
                            (TextView) findViewById(R.id.choosesubscription_lblcurrentplan);
                    currentSubscription.setText(currentSub);

                    boolean isFree = false;
                    // The plan counts as free only when its price is exactly 0.
                    if (current.getSubscriptionPlan().getPrice() == 0) {
                        isFree = true;
                    }

                    String nextRenewal = current.getNextRenewal();
                    // The expiration row is hidden for a free plan, a missing renewal date, or a
                    // plan whose period is "forever"; otherwise the renewal string is parsed by
                    // DateUtil and shown as a localized date.
                    if ((isFree) || (nextRenewal == null) || (current.getSubscriptionPlan().getPeriod().equals("forever"))) {
                        View layExpiration =
                                findViewById(R.id.choosesubscription_layexpiration);
                        layExpiration.setVisibility(View.GONE);
                    } else {
                        Calendar cal = DateUtil.parseDateTime(nextRenewal);
                        String date = localization.getDateLocated(cal.getTime().getTime());

                        TextView expirationView =
                                (TextView) findViewById(R.id.choosesubscription_lblexpiration);
                        expirationView.setText(date);

                        // The renewal link appears only for a non-default plan when the
                        // customization allows cancelling. An "active" status gives the cancel
                        // wording; any other status gives the enable wording and relabels the date
                        // caption.
                        if (!current.getSubscriptionPlan().isDefaultPlan() && customization.isSubscriptionCancelShown()) {
                            TextView choosesubscription_lblUnsubscribe = (TextView) findViewById(R.id.choosesubscription_lblUnsubscribe);
                            String status;
                            if (current.getStatus().equals("active")) {
                                status = localization.getLanguage("choosesubscription_lblCancel_renewal");
                            } else {
                                TextView expirationText =
                                        (TextView) findViewById(R.id.choosesubscription_lblexpirationText);
                                expirationText.setText(localization.getLanguage("choosesubscription_lblExpiration"));
                                status = localization.getLanguage("choosesubscription_lblEnable_renewal");
                            }

                            // For "payment_required" the date and its caption are hidden, while
                            // the renewal link stays visible.
                            if ("payment_required".equals(current.getStatus())) {
                                findViewById(R.id.choosesubscription_lblexpiration).setVisibility(View.GONE);
                                findViewById(R.id.choosesubscription_lblexpirationText).setVisibility(View.GONE);
                            }

                            SpannableString content = new SpannableString(status);
                            // The underline covers the whole text, from index 0 to its length, so
                            // the label reads as a link.
                            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                            choosesubscription_lblUnsubscribe.setText(content);
                            choosesubscription_lblUnsubscribe.setOnClickListener(new Button.OnClickListener() {
                                public void onClick(View v) {
                                    // The status is read again at click time from the same info
                                    // object: "active" sends code 6 to the controller, any other
                                    // value sends code 7.
                                    int status;
                                    if (current.getStatus().equals("active")) {
                                        status = 6;
                                    } else {
                                        status = 7;
                                    }
                                    chooseSubscriptionScreenController.setStatus(status);
                                }
                            });

                            choosesubscription_lblUnsubscribe.setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.choosesubscription_lblUnsubscribe).setVisibility(View.GONE);
                        }
                    }
                } else {
                    findViewById(R.id.choosesubscription_lblcurrentLabel).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_layprogress).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_lblcurrentplan).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_layexpiration).setVisibility(View.GONE);
                }

                LayoutInflater layoutInflater=(LayoutInflater)AndroidChooseSubscriptionScreen.this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                LinearLayout layChoices = (LinearLayout) findViewById(R.id.choosesubscription_laychoices);

                // Buttons are appended to whatever layChoices already holds; nothing here removes
                // earlier children.
                for (int i=0; i<available.size(); ++i) {
                    final SubscriptionPlan plan = (SubscriptionPlan) available.elementAt(i);

                    // filter on default plan description
                    if (!plan.getDescription().toLowerCase().contains(IS_DEFAULT_PLAN_DESCRIPTION.toLowerCase())) {
                        Button choiceButton =
                                (Button) layoutInflater.inflate(R.layout.vwdialogbuttonlight, layChoices, false);

                        choiceButton.setText(plan.getDisplayName());
                        choiceButton.setOnClickListener(new View.OnClickListener() {
                           public void onClick(View view) {
                               chooseSubscriptionScreenController.startPurchaseProcess(plan);
                           }
                        });

                        // Each button fills the width and gets margins of 5dp left, 0 top, 5dp
                        // right and 10dp bottom, converted to pixels for this device by
                        // AndroidUtils.dipToPx.
                        LinearLayout.LayoutParams layParam =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        layParam.setMargins(
                                AndroidUtils.dipToPx(5, getApplicationContext()),
                                AndroidUtils.dipToPx(0, getApplicationContext()),
                                AndroidUtils.dipToPx(5, getApplicationContext()),
                                AndroidUtils.dipToPx(10, getApplicationContext()));

                        choiceButton.setLayoutParams(layParam);
                        layChoices.addView(choiceButton);
                    }
                }

                // Only after the list is built is the progress area hidden and the plan container
                // shown.
                LinearLayout progress = (LinearLayout)findViewById(R.id.choosesubscription_layprogress);
                progress.setVisibility(View.GONE);

                LinearLayout view = (LinearLayout)findViewById(R.id.choosesubscription_laysubcontainer);
                view.setVisibility(View.VISIBLE);

                // When the intent carries a "plan" extra, the controller gets status 1 with that
                // plan name once the screen is filled. This happens on every setSubscriptions
                // call.
                if(getIntent().getExtras() != null) {
                    // Retrieve the selected plan
                    String plan = getIntent().getExtras().getString("plan");
                    if(plan != null) {
                        chooseSubscriptionScreenController.setStatus(1, plan);
                    }
                }

            }
        });
    }

    /**
     * @return The screen reused by the controller
     */
    public Object getUiScreen() {
        return this;
    }

    /**
     * @return the id of this screen
     */
    public int getScreenId() {
        return Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }

    /**
     * Adds the subscription's renewal date and status to a plan's parcel data. These two strings
     * are written after the plan fields, and the Parcel constructor reads them back in that order.
     */
    private class ParcelablePlanInfo extends ParcelablePlan {

        private SubscriptionInfo subscriptionInfo;

        public ParcelablePlanInfo(SubscriptionInfo subscriptionInfo) {
            super(subscriptionInfo.getSubscriptionPlan());
            this.subscriptionInfo = subscriptionInfo;
        }

        public ParcelablePlanInfo(Parcel src) {
            super(src);

            // These reads must follow the superclass read and keep the write order of
            // writeToParcel: plan fields, then renewal, then status.
            String renewal = src.readString();
            String status = src.readString();
            // The info is rebuilt from the restored plan's name, and the plan object is attached
            // so getSubscriptionPlan works again after restore.
            subscriptionInfo = new SubscriptionInfo(plan.getName(), renewal, status);
            subscriptionInfo.setSubscriptionPlan(plan);
        }

        public SubscriptionInfo getSubscriptionInfo() {
            return subscriptionInfo;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
	
            super.writeToParcel(dest, flags);
            dest.writeString(subscriptionInfo.getNextRenewal());
            dest.writeString(subscriptionInfo.getStatus());
        }

        /**
         * Rebuilds instances through the Parcel constructor and allocates typed arrays.
         */
        public class PPICreator implements Parcelable.Creator<ParcelablePlanInfo> {
            public ParcelablePlanInfo createFromParcel(Parcel src) {
                return new ParcelablePlanInfo(src);
            }

            public ParcelablePlanInfo[] newArray(int size) {
                return new ParcelablePlanInfo[size];
            }
        }
    }

    /**
     * Serializes a SubscriptionPlan as ten values in a fixed order, and rebuilds it by reading
     * them back in the same order.
     */
    private class ParcelablePlan implements Parcelable {

        protected SubscriptionPlan plan;

        public ParcelablePlan(SubscriptionPlan plan) {
            this.plan = plan;
        }

        public ParcelablePlan(Parcel src) {

            String name = src.readString();
            String displayName = src.readString();
            String description = src.readString();
            String message = src.readString();
            // readBooleanArray needs an array of the same length that was written, so both
            // booleans travel as one-element arrays.
            boolean[] activatable = new boolean[1];
            src.readBooleanArray(activatable);
            double price = src.readDouble();
            String currency = src.readString();
            String quota = src.readString();
            String period = src.readString();
            boolean[] defaultPlan = new boolean[1];
            src.readBooleanArray(defaultPlan);

            // The constructor takes price before activatable, the reverse of the parcel order, so
            // arguments are reordered here.
            plan = new SubscriptionPlan(
                    name, displayName, description, message,
                    price, activatable[0], currency, quota, period, defaultPlan[0]);
        }

        public SubscriptionPlan getPlan() {
            return plan;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor exactly; a new field has to be added
         * in both places at the same position.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(plan.getName());
            dest.writeString(plan.getDisplayName());
            dest.writeString(plan.getDescription());
            dest.writeString(plan.getMessage());
            dest.writeBooleanArray(new boolean[]{plan.isActivatable()});
            dest.writeDouble(plan.getPrice());
            dest.writeString(plan.getCurrency());
            dest.writeString(plan.getQuota());
            dest.writeString(plan.getPeriod());
            dest.writeBooleanArray(new boolean[]{plan.isDefaultPlan()});
        }

        public class PPCreator implements Parcelable.Creator<ParcelablePlan> {
            public ParcelablePlan createFromParcel(Parcel src) {
                return new ParcelablePlan(src);
            }

            public ParcelablePlan[] newArray(int size) {
                return new ParcelablePlan[size];
            }
        }
    }
}
