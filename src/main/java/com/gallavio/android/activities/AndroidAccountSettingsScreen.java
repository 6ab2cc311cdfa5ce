package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Use this class to show settings related to the account.
 *
 */
public class AndroidAccountSettingsScreen extends BasicActivity implements AccountSettingsScreen {

    /**
     * Held separately from this so notifyAccountChange can send its broadcast through a Context
     * field set once in onCreate.
     */
    private Context mContext;

    private static final String TAG_LOG = AndroidAccountSettingsScreen.class.getSimpleName();
    /**
     * Marks a quota with no limit. endLoadingQuota compares it with == on boxed Long values, so
     * the match depends on reference identity, not on the numeric value alone.
     */
    private static final Long UNLIMITED_QUOTA_SIZE = Long.MAX_VALUE;

    /**
     * Last quota text passed to setQuota; saved in onSaveInstanceState so a recreated screen can
     * show it again without reloading. Stays null until a quota has been shown.
     */
    private String lastLabelQuota = null;
    private Localization localization;
    private TextView quotaView;
    private TextView usernameLabelView;
    private TextView usernameView;

    private View loadingQuotaView;
    private AccountSettingsScreenController accountSettingsScreenController;

    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        mContext = this;
        AppInitializer appInitializer = AppInitializer.i(this);

        localization = appInitializer.getLocalization();

        setContentView(R.layout.actaccountsettings);

        usernameLabelView = (TextView) findViewById(R.id.accountsettings_lblusernametitle);
        usernameView = (TextView) findViewById(R.id.accountsettings_lblusername);
        quotaView = (TextView) findViewById(R.id.accountsettings_lblquota);
        loadingQuotaView =  findViewById(R.id.accountsettings_loadingquotaprogress);
        Button subscriptionButton =
               (Button) findViewById(R.id.accountsettings_btnsubscription);
        Button upgradeLinkButton =
               (Button) findViewById(R.id.accountsettings_btnupgradeurl);

        Button logoutButton =
               (Button) findViewById(R.id.accountsettings_btnlogout);

        Button unsubscribeButton =
               (Button) findViewById(R.id.accountsettings_btnunsubscribe);

        int tint = getResources().getColor(R.color.warning);

        // SRC_ATOP tints only the pixels the background already draws, so the button keeps its
        // shape and takes on the warning color.
        ColorFilter warningColorFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        logoutButton.getBackground().setColorFilter(warningColorFilter);
  
        boolean subscriptionsEnabled = appInitializer.getConfiguration().getSubscriptionsEnabled();
        boolean isSubscriptionsButtonEnabled = appInitializer.getCustomization().isSubscriptionButtonAvailable();
        boolean isUpgradeLink = appInitializer.getCustomization().isExternalUpgradeLinkUrl();
        if (Log.isLoggable(Log.TRACE)) {
	      Log.trace(TAG_LOG , "Subscription Enabled? "+subscriptionsEnabled+", isSubscriptionButtonEnabled?: "+isSubscriptionsButtonEnabled+ ", UpgradeLink? "+isUpgradeLink);
        }
        // The subscription button shows only when subscriptions are on, the customization offers
        // the button, and no external upgrade link replaces it. The two buttons are never visible
        // together.
        subscriptionButton.setVisibility(isSubscriptionsButtonEnabled && subscriptionsEnabled && !isUpgradeLink ? View.VISIBLE : View.GONE);
        subscriptionButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                accountSettingsScreenController.chooseSubscription();
            }
        });

        final String upgradeLinkUrl = appInitializer.getCustomization().getExternalUpgradeLinkUrl();
        upgradeLinkButton.setVisibility(subscriptionsEnabled && isUpgradeLink ? View.VISIBLE : View.GONE);
        // Puts the localized application name in place of ${APP_NAME} in the button text from the
        // layout.
        upgradeLinkButton.setText(StringUtil.replaceAll(upgradeLinkButton.getText().toString(), "${APP_NAME}", localization.getLanguage("app_name")));
        upgradeLinkButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The link opens in whatever activity handles ACTION_VIEW for this URI, not inside
                // this screen.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeLinkUrl));
                startActivity(i);
            }
        });

        logoutButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                accountSettingsScreenController.promptLogout();
            }
        });

        unsubscribeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                accountSettingsScreenController.unsubscribe();
            }
        });

        // The listeners above call this controller only on a click, which cannot happen before
        // onCreate returns, so creating it after them is fine. It must exist before initScreen
        // below.
        accountSettingsScreenController = new AccountSettingsScreenController(appInitializer.getController(), this);

        // After recreation the saved quota text is handed to the controller. That value is null
        // when no quota had been shown before saving.
        if(icicle != null) {
            String quota = icicle.getString("quota");
            accountSettingsScreenController.initScreen(quota);
        } else {
            accountSettingsScreenController.initScreen();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(localization.getLanguage("accountsettings_title"));
    }

    @Override
    protected boolean showCrouton() {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar up arrow acts like the back key.
            case android.R.id.home:
                this.onBackPressed();
                break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a quota label exists, so a restored bundle may lack it.
        if(lastLabelQuota != null) {
            outState.putString("quota", lastLabelQuota);
        }
    }

    /**
     * Disable quota information
     */
    public void disableQuota() {

        quotaView.setVisibility(View.GONE);
        loadingQuotaView.setVisibility(View.GONE);

        // Also remove the title Space used
        findViewById(R.id.accountsettings_spaceused).setVisibility(View.GONE);
    }

    /**
     * Change the username label into owner and show the account owner, or the
     * unavailable string if the owner is a single space
     * @param accountOwner
     */
    public void changeUsernameWithAccountOwner(String accountOwner) {
        usernameLabelView.setText(localization.getLanguage("accountsettings_lblAccountOwner"));
        // Only a string that is exactly one space counts as no owner. An empty string is shown as
        // it is, and a null owner throws here.
        if(accountOwner.equals(" ")) { //contains only space
            usernameView.setText(localization.getLanguage("accountsettings_lblQuotaUnavailable"));
        } else {
            usernameView.setText(accountOwner);
        }
    }

    /**
     * Set the username label and value.
     * @param username
     */
    public void setUsername(final String username) {

        // Callers may be off the UI thread, so the view update is posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
                usernameLabelView.setText(localization.getLanguage("accountsettings_lblUsername"));
                usernameView.setText(username);
            }
        });
    }

    /**
     * Start displaying a progress bar while quota information is loaded
     */
    public void startLoadingQuota() {

        runOnUiThread(new Runnable() {
            public void run() {
                loadingQuotaView.setVisibility(View.VISIBLE);
                quotaView.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Stop loading quota information and displays the passed data
     * @param quota
     */
    public void endLoadingQuota(AccountQuota quota) {
        // The quota label template is loaded first and replaced by the unavailable text when quota
        // is null.
        String lblQuota =  localization.getLanguage("accountsettings_lblQuotaLabel");

        if (quota == null) {
            lblQuota = localization.getLanguage("accountsettings_lblQuotaUnavailable");
        }
        else if(quota.getQuota() == UNLIMITED_QUOTA_SIZE) {
            lblQuota = localization.getLanguage("accountsettings_lblUnlimited_plan");

            Long usedSpaced = getUsedSpace(quota.getFree(), quota.getQuota());
            lblQuota = StringUtil.replaceAll(lblQuota,
                "${USED}", StringUtil.getFormattedSize(usedSpaced, localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB")));
        }
        else {
            lblQuota = StringUtil.replaceAll(lblQuota,
                "${PERCENTAGE}", getUsedSpacePercentage(quota.getFree(), quota.getQuota()));

            lblQuota = StringUtil.replaceAll(lblQuota,
                "${TOTAL}", StringUtil.getFormattedSize(quota.getQuota(), localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB")));
        }

        setQuota(lblQuota);
    }

    /**
     * Change the quota information
     */
    public void setQuota(final String quota) {
        // Stored on the calling thread before the UI update so that onSaveInstanceState sees the
        // newest text.
        lastLabelQuota = quota;
        runOnUiThread(new Runnable() {
            public void run() {
                quotaView.setText(quota);
                quotaView.setVisibility(View.VISIBLE);
                loadingQuotaView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Returns the space already used (quota  - free)
     * @param free
     * @param quota
     * @return the used space
     */
    private Long getUsedSpace(Long free, Long quota) {
        // The boxed Longs are unboxed here, so a null free or quota throws NullPointerException.
        return quota - free;
    }

    /**
     * Return a string representation of the percentage value used in
     * the space used expression.
     * The string representation is formatted in the following way:
     *  - in case of quota = 0 the percentage is forced to 0
     *  - if the integer percentage is 0 we set the string to a floating
     *    value with two decimals
     *  - otherwise we round down to an integer value
     *
     * @param free
     * @param quota
     * @return string representation of the percentage
     */
    private String getUsedSpacePercentage(Long free, Long quota) {
        // Guards the division below. A zero quota gives "0" instead of NaN or Infinity.
        if(quota == 0) {
            return "0";
        }

        long used = getUsedSpace(free, quota);
        // Example: used 250 of quota 1000 gives floor(25.0) = 25, shown as "25".
        double percentage = Math.floor(used/(double)quota*100);

        // if the floating value is 0 or is not big enough we set the
        // string to a floating value
        String percentageStr;
        // Small usage keeps two decimals instead of showing 0. Example: used 3 of 10000 gives
        // floor(3.0) / 100 = 0.03, which shows as "0.03".
        if(percentage == 0) {
            percentageStr = String.valueOf(Math.floor(used/(double)quota*10000)/100);
        } else {
            // otherwise we round down the value to an integer
            percentageStr = String.valueOf((int)percentage);
        }

        return percentageStr;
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
        // The controller side uses this fixed number to identify the screen.
        return Controller.ACCOUNT_SETTINGS_SCREEN_ID;
    }
    
    
    /**
     * Notify listeners of the account changes
     */
    public void notifyAccountChange() {
        Intent connectivityIntent = new Intent();
        // Every receiver of this app registered for this action string is told that the account changed.
        connectivityIntent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        connectivityIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(connectivityIntent);
    }

}
